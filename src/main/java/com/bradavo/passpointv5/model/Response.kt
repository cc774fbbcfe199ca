/*
 * Pairs an Error value of any type with a Url string.
 */
package com.bradavo.passpointv5.model

import com.google.gson.annotations.SerializedName

data class Response(
    @SerializedName("Error")
    val error: Any?,
    @SerializedName("Url")
    val url: String
)
