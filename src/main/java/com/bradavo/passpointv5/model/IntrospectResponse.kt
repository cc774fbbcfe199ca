/*
 * Carries an active flag plus provider, subscriber, naming, realm and rcoi values, each defaulting
 * to false or empty.
 */
package com.bradavo.passpointv5.model

data class IntrospectResponse(
    val active: Boolean = false,
    val providerId: String = "",
    val subscriberId: String = "",
    val friendlyName: String = "",
    val displayName: String = "",
    val description: String = "",
    val naiRealm: String = "",
    val rcoi: List<String> = emptyList()
)
