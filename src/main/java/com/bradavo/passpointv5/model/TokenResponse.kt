/*
 * Maps access_token and siteUrl to properties that default to empty strings.
 */
package com.bradavo.passpointv5.model

import com.google.gson.annotations.SerializedName

data class TokenResponse(
    @SerializedName("access_token")
    val accessToken: String = "",
    @SerializedName("siteUrl")
    val siteURL: String = ""
)
