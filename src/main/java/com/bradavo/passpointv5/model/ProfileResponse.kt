/*
 * Holds the capitalized Response and Supplicant keys; both are nullable and default to null.
 */
package com.bradavo.passpointv5.model

import com.google.gson.annotations.SerializedName

data class ProfileResponse(
    @SerializedName("Response")
    val response: Response? = null,
    @SerializedName("Supplicant")
    val supplicant: Supplicant? = null
)
