/*
 * Bundles device type, access token and profile details into one object; SerializedName
 * annotations give Gson the wire keys, such as DeviceType and Group_ID.
 */
package com.bradavo.passpointv5.model

import com.google.gson.annotations.SerializedName

/**
 * The rcoi, description and version fields have no annotation, so their keys equal their Kotlin
 * names.
 */
data class ProfileRequestBody(
    @SerializedName("DeviceType")
    val deviceType: String,
    @SerializedName("access_token")
    val accessToken: String,
    val rcoi: List<String>,
    @SerializedName("friendly_name")
    val friendlyName: String,
    @SerializedName("display_name")
    val displayName: String,
    @SerializedName("nai_realm")
    val naiRealm: String,
    @SerializedName("provider_id")
    val providerId: String,
    @SerializedName("Group_ID")
    val groupId: String,
    val description: String,
    val version: Long,
    @SerializedName("return_file_content")
    val returnFileContent: Boolean
)
