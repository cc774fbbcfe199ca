package com.bradavo.passpointv5.model

/**
 * The profile reply's Supplicant part; nothing reads its members.
 */
class Supplicant
