package com.bradavo.passpointv5.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Base64
import com.bradavo.passpointv5.R
import org.json.JSONObject

object AppConstants {
    /**
     * Failures counted since the app started; MainActivity stops retrying once it passes 3.
     */
    var errorCount = 0

    /**
     * baseURL has no trailing slash; profileEndPoint ends in one. Hosts and credentials are
     * placeholders.
     */
    class BuildEnvironment(
        val buildType: Int,
        val baseURL: String,
        val clientID: String,
        val clientSecret: String,
        val profileEndPoint: String
    )

    private val environments = listOf(
        BuildEnvironment(R.string.dev, "https://auth.dev.example", "dev-client", "dev-secret", "dev/"),
        BuildEnvironment(R.string.dev_func, "https://auth.dev-func.example", "dev-func-client", "dev-func-secret", "dev-func/"),
        BuildEnvironment(R.string.stage, "https://auth.stage.example", "stage-client", "stage-secret", "stage/"),
        BuildEnvironment(R.string.prod, "https://auth.prod.example", "prod-client", "prod-secret", "prod/"),
        BuildEnvironment(R.string.prod_ca, "https://auth.prod-ca.example", "prod-ca-client", "prod-ca-secret", "prod-ca/")
    )

    /**
     * Production until setBuildEnvironment selects one, so reading it never fails.
     */
    var BUILD = environments[3]

    fun setBuildEnvironment(context: Context, buildType: String) {
        BUILD = environments.first { context.getString(it.buildType) == buildType }
    }

    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The main token is the last path segment of the subscriber's enrolment link.
     */
    fun extractMainToken(url: String): String {
        return Uri.parse(url).lastPathSegment!!
    }

    /**
     * The main token is header.payload.signature, each base64url; the payload is JSON holding the
     * subscriber's username.
     */
    fun extractUserName(mainToken: String): String {
        val parts = mainToken.split(".")
        require(parts.size == 3) { "The main token needs three parts" }
        val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return JSONObject(String(payload)).getString("username")
    }
}
