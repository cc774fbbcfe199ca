package com.bradavo.passpointv5.model

import android.util.Base64

/**
 * toString() is the Authorization header's value: "Basic " and base64 of "id:secret".
 */
data class BasicAuth(
    val clientID: String,
    val clientSecret: String
) {
    override fun toString(): String =
        "Basic " + Base64.encodeToString("$clientID:$clientSecret".toByteArray(), Base64.NO_WRAP)
}
