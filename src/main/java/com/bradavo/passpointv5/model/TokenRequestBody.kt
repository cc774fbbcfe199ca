/*
 * Holds grant type, client secret, username, password and token strings, all required.
 */
package com.bradavo.passpointv5.model

data class TokenRequestBody(
    val grant_type: String,
    val client_secret: String,
    val username: String,
    val password: String,
    val token: String
)
