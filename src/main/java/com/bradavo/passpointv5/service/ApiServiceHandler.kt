/*
 * Builds one HTTP client and two Retrofit instances, one for the authentication endpoints and one
 * for the profile endpoint. It then wraps each API call so its outcome reaches an APIResponse.
 * Each wrapper enqueues its call asynchronously. A non-null body on success goes to
 * onResponseSuccess. An error status or a transport failure goes to onResponseFailure with a
 * message and an empty response object of that call's type.
 */
package com.bradavo.passpointv5.service

import android.util.Log
import com.bradavo.passpointv5.model.BasicAuth
import com.bradavo.passpointv5.model.IntrospectResponse
import com.bradavo.passpointv5.model.ProfileRequestBody
import com.bradavo.passpointv5.model.ProfileResponse
import com.bradavo.passpointv5.model.TokenRequestBody
import com.bradavo.passpointv5.model.TokenResponse
import com.bradavo.passpointv5.utils.AppConstants
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiServiceHandler {
    /**
     * This is read when retrofit is first built. Changing it after any call has run has no effect.
     * Because it ends in a slash, the token path resolves to
     * baseURL/v1/subscriber-authentication/token.
     */
    internal var BASE_URL =
        AppConstants.BUILD.baseURL+"/v1/subscriber-authentication/"
    /**
     * Only the value present when retrofitProfile is first built takes effect.
     */
    internal var PROFILE_URL =
        "https://api.profile-service.example/${AppConstants.BUILD.profileEndPoint}"

    // BASIC keeps credentials and tokens in headers and bodies out of the log
    private val interceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
    /**
     * Both Retrofit instances share this one client, so they share its connection pool and logging
     * interceptor.
     */
    internal val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
    internal val retrofit: Retrofit by lazy {
        Retrofit.Builder().baseUrl(BASE_URL).client(client).addConverterFactory(GsonConverterFactory.create()).build()
    }
    internal val retrofitProfile: Retrofit by lazy {
        Retrofit.Builder().baseUrl(PROFILE_URL).client(client).addConverterFactory(GsonConverterFactory.create()).build()
    }

    /**
     * Both proxies implement the whole interface, but this one serves only token and introspect,
     * and profileApiService serves only profile.
     */
    private val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }

    private val profileApiService: ApiService by lazy {
        retrofitProfile.create(ApiService::class.java)
    }

    /**
     * Sends every TokenRequestBody field whatever the grant type, with the build's client ID as a
     * header.
     */
    fun tokenAPI(apiResponse: APIResponse, tokenRequestBody: TokenRequestBody){
        apiService.token(
            AppConstants.BUILD.clientID,
            tokenRequestBody.grant_type,
            tokenRequestBody.client_secret,
            tokenRequestBody.username,
            tokenRequestBody.password,
            tokenRequestBody.token
        )
            .enqueue(object : Callback<TokenResponse> {
                override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                    // Any 2xx status passes here, since isSuccessful already covers 200. If the
                    // body is null, neither callback is invoked.
                    if(response.code() == 200 || response.isSuccessful) {
                        val result: TokenResponse? = response.body()
                        if (result != null) {
                            Log.d("Network", "Token response received")
                            apiResponse.onResponseSuccess(result)
                        }
                    } else {
                        // The empty TokenResponse lets the receiver tell which call failed.
                        apiResponse.onResponseFailure(response.message(), TokenResponse())
                    }
                }

                override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                    // Network and conversion errors arrive here. A Throwable with no message
                    // yields the text "null", because toString on a null String returns "null".
                    apiResponse.onResponseFailure(t.message.toString(), TokenResponse())
                }
            })
    }

    /**
     * Checks accessToken with the server, authenticating as the client with Basic credentials
     * built from the build's ID and secret.
     */
    fun introspectAPI(apiResponse: APIResponse,accessToken:String){
        // The client ID goes both into the Basic credentials and the X-Bradavo-Clientid header.
        apiService.introspect(
            BasicAuth(AppConstants.BUILD.clientID,AppConstants.BUILD.clientSecret).toString(),
            AppConstants.BUILD.clientID,
            accessToken
        ).enqueue(object :
            Callback<IntrospectResponse> {
            override fun onFailure(call: Call<IntrospectResponse>, t: Throwable) {
                apiResponse.onResponseFailure(t.message.toString(), IntrospectResponse())
            }

            override fun onResponse(call: Call<IntrospectResponse>, response: Response<IntrospectResponse>) {
                if(response.isSuccessful) {
                    val result: IntrospectResponse? = response.body()
                    if (result != null) {
                        Log.d("Network", result.toString())
                        apiResponse.onResponseSuccess(result)
                    }
                } else {
                    apiResponse.onResponseFailure(response.message(), IntrospectResponse())
                }
            }

        })
    }

    fun profileAPI(apiResponse: APIResponse,profileRequest: ProfileRequestBody){
        // Posts the request through the Gson converter to the profile host, not the authentication
        // base URL.
        profileApiService.profile(profileRequest).enqueue(object :Callback<ProfileResponse>{
            override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                if(response.isSuccessful) {
                    val result: ProfileResponse? = response.body()
                    if (result != null) {
                        Log.d("Network", result.toString())
                        apiResponse.onResponseSuccess(result)
                    }
                } else {
                    apiResponse.onResponseFailure(response.message(), ProfileResponse())
                }
            }

            // Failures are mapped the same way as in the other wrappers, here with an empty
            // ProfileResponse.
            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                apiResponse.onResponseFailure(t.message.toString(), ProfileResponse())
            }

        })
    }
}
