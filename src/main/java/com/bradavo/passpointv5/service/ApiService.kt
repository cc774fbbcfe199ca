/*
 * Declares the Retrofit endpoints for issuing a token, introspecting a token and fetching a
 * profile. Each returns a Call that the caller must execute or enqueue. Token and introspect send
 * form-encoded fields plus header values. Profile sends its request object as the body through the
 * configured converter.
 */
package com.bradavo.passpointv5.service

import com.bradavo.passpointv5.model.IntrospectResponse
import com.bradavo.passpointv5.model.ProfileRequestBody
import com.bradavo.passpointv5.model.ProfileResponse
import com.bradavo.passpointv5.model.TokenResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    @FormUrlEncoded
    @POST(TOKEN_PATH)
    fun token(
        @Header("X-Bradavo-Clientid")  clientID: String,
        @Field("grant_type")    grantType: String,
        @Field("client_secret") clientSecret: String,
        @Field("username")      username: String,
        @Field("password")      password: String,
        @Field("token")         token: String
    ): Call<TokenResponse>

    @FormUrlEncoded
    @POST(INTROSPECT_PATH)
    fun introspect(
        @Header("Authorization")                            basicAuth: String,
        @Header("X-Bradavo-Clientid")  clientID: String,
        @Field("access_token") accessToken : String,
    ): Call<IntrospectResponse>

    @POST(PROFILE)
    fun profile(
       @Body    profileRequest: ProfileRequestBody
    ): Call<ProfileResponse>

    /**
     * These are relative segments with no leading slash, so each is appended to the path of
     * whichever base URL built the proxy rather than replacing it.
     */
    companion object {
        private const val INTROSPECT_PATH = "introspect"
        private const val TOKEN_PATH = "token"
        private const val PROFILE = "profile"
    }
}
