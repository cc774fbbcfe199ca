/*
 * Reads a URL and password from the app's managed configuration and then runs a chain of three
 * requests (token, introspect, profile), each posted 2 s after the last and each started by
 * onResponseSuccess when it sees the previous step's response type. The profile response carries a
 * URL whose body is downloaded on a worker thread, parsed as a Passpoint configuration and handed
 * to the system Wi-Fi settings as a network suggestion. The fields accessToken and
 * introspectResponse carry data between steps, so each step depends on the one before it having
 * succeeded. Failures raise a shared error count and restart the chain from the token step until
 * that count passes 3, and a broadcast receiver restarts it whenever the managed configuration
 * changes.
 */
package com.bradavo.passpointv5

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.RestrictionsManager
import android.content.res.Configuration
import android.net.Uri
import android.net.wifi.WifiNetworkSuggestion
import android.net.wifi.hotspot2.ConfigParser
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bradavo.passpointv5.model.IntrospectResponse
import com.bradavo.passpointv5.model.ProfileRequestBody
import com.bradavo.passpointv5.model.ProfileResponse
import com.bradavo.passpointv5.model.TokenRequestBody
import com.bradavo.passpointv5.model.TokenResponse
import com.bradavo.passpointv5.service.APIResponse
import com.bradavo.passpointv5.service.ApiServiceHandler
import com.bradavo.passpointv5.utils.AppConstants
import com.bradavo.passpointv5.utils.ViewUtils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Implements APIResponse and passes itself to every ApiServiceHandler call, so request results
 * arrive in onResponseSuccess and onResponseFailure.
 */
class MainActivity : AppCompatActivity(), APIResponse {

    /**
     * The no-argument Handler binds to the looper of the constructing thread, which is the main
     * thread for an activity, so every posted block runs on the UI thread even when posted from
     * the download thread.
     */
    private val handler = Handler()
    private lateinit var progressBar : ProgressBar
    private lateinit var progressImageStatus : ImageView
    private lateinit var actionLayout : RelativeLayout
    private lateinit var parentLayout : ConstraintLayout
    private lateinit var progressTextShort : TextView
    private lateinit var progressTextLong : TextView
    private lateinit var animationRotate : Animation

    /**
     * Set from the token response and read later by the introspect and profile requests.
     */
    private var accessToken = ""
    private var mainToken = ""
    private var userName = ""
    /**
     * Starts as the token_url resource in onCreate and is overwritten by isValidConfigurations
     * whenever the restrictions bundle has a "url" key.
     */
    private var url : String = ""
    private var passWord = ""


    /**
     * Assigned in onResponseSuccess just before profileAPI runs, which dereferences it with !!.
     */
    private var introspectResponse : IntrospectResponse? = null
    private var restrictionsReceiver : BroadcastReceiver? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.d("Config", "$newConfig")
        super.onConfigurationChanged(newConfig)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passpoint_configuration)

        // Runs before parseManageConfiguration, so it precedes every callTokenAPI, which reads
        // AppConstants.BUILD.
        AppConstants.setBuildEnvironment(this, getString(R.string.build_type))
        try {
            url = getString(R.string.token_url)
            passWord = getString(R.string.token_password)

            // Must come before parseManageConfiguration: displayNoProfile and the blocks posted by
            // callTokenAPI use these lateinit views and would throw
            // UninitializedPropertyAccessException if they were not yet assigned.
            initView()
            parseManageConfiguration()
        } catch (e : Exception){
            Log.d("Main", e.stackTraceToString())
            showAlertDialog(getString(R.string.invalid_fields_were_use_please_contact_your_administrator))
        }
    }

    private fun initView(){
        parentLayout = findViewById(R.id.parent_lay)
        actionLayout = findViewById(R.id.layout_status)
        progressBar = findViewById(R.id.progress_linear)
        progressImageStatus = findViewById(R.id.imageview_status)
        progressTextShort = findViewById(R.id.textview_progress_short)
        progressTextLong = findViewById(R.id.textview_progress_long)
        animationRotate = AnimationUtils.loadAnimation(this, R.anim.rotate)
    }

    private fun loadWebIntent(url : String?){
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }


    /**
     * Validates the configuration once now, then registers a receiver that repeats the same check
     * on every restrictions change, so a device with no profile at launch can still start the flow
     * later.
     */
    private fun parseManageConfiguration(){
        try {
            val restrictionsManager = getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
            val applicationRestrictions = restrictionsManager.applicationRestrictions

            // A null restrictions bundle makes !! throw; the catch below then shows the
            // invalid-fields dialog, and the receiver is never registered.
            var isValid = isValidConfigurations(applicationRestrictions!!)
            if(isValid){
                //Executing passpoint API
                if (AppConstants.isNetworkConnected(this)) {
                    callTokenAPI()
                } else {
                    showAlertDialog(getString(R.string.please_check_your_internet_connection), getString(R.string.retry))
                }
            }else{
                displayNoProfile()
            }


            // Re-validates the managed configuration whenever the administrator changes it
            restrictionsReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Reassigns the captured isValid local from the current restrictions on each
                    // broadcast.
                    isValid = isValidConfigurations(restrictionsManager.applicationRestrictions)
                    if(isValid){
                        //Executing passpoint API
                        if (AppConstants.isNetworkConnected(context)) {
                            // Resets the build environment from the context before each token call
                            // started by the receiver.
                            AppConstants.setBuildEnvironment(context, getString(R.string.build_type))
                            callTokenAPI()
                        } else {
                            showAlertDialog(getString(R.string.please_check_your_internet_connection), getString(R.string.retry))
                        }
                    }else{
                        displayNoProfile()
                    }
                }
            }
            val intentFilter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
            // Registration happens only when nothing above threw.
            registerReceiver(restrictionsReceiver, intentFilter)
        } catch (e : Exception){
            showAlertDialog(getString(R.string.invalid_fields_were_use_please_contact_your_administrator))
        }
    }

    override fun onDestroy() {
        // The null check skips unregistering when registration never happened, for example after
        // the exception path above.
        restrictionsReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    /**
     * Shown when the configuration lacks a usable URL or password: hides the bar and shows the
     * error animation with no-profile text.
     */
    fun displayNoProfile(){
        progressBar.visibility = View.GONE
        ViewUtils.loadGIF(this, "file:///android_asset/error.gif", progressImageStatus)
        ViewUtils.displayDescription(progressTextShort, progressTextLong, getString(R.string.no_profile_found), getString(R.string.no_configuration_found))
    }

    /**
     * Writes url and passWord as a side effect whenever the "url" key exists, even if it then
     * returns false; for example url "" with password "x" stores both and returns false. A present
     * "url" with a missing "password" makes !! throw, which only the call inside
     * parseManageConfiguration's try catches.
     */
    fun isValidConfigurations(appRestrictions: Bundle): Boolean{
        if(appRestrictions.containsKey("url")) {
            url = appRestrictions.getString("url")!!
            passWord = appRestrictions.getString("password")!!

            if (url.isNotEmpty() && passWord.isNotEmpty()) {
                return true
            } else{
                return false
            }
        } else {
            return false
        }
    }

    fun callTokenAPI() {
        // The main token is derived from the configured URL, and the user name from that token, by
        // AppConstants.
        mainToken = AppConstants.extractMainToken(url)
        userName = AppConstants.extractUserName(mainToken)
        // The request and its UI change wait 2 s on the main thread; the body uses the "password"
        // grant with the configured password and main token.
        handler.postDelayed({
            progressImageStatus.setImageResource(R.drawable.ic_download)
            progressBar.visibility = View.VISIBLE
            ViewUtils.displayDescription(progressTextShort, progressTextLong, getString(R.string.downloading_passpoint), getString(R.string.installation_will_begin_shortly))
            ApiServiceHandler.tokenAPI(
                this, TokenRequestBody(
                    "password",
                    AppConstants.BUILD.clientSecret,
                    userName,
                    passWord,
                    mainToken
                )
            )
            // The bar moves 15 after the token request, 30 on the token response, 60 on
            // introspect, 95 when the profile request is sent, 100 on the profile response.
            progressBar.setProgress(15, true)
        }, 2000)
    }

    private fun introspectAPI() {
        progressBar.visibility = View.VISIBLE
        handler.postDelayed({
            progressBar.visibility = View.VISIBLE
            // Uses the access token stored from the token response.
            ApiServiceHandler.introspectAPI(this, accessToken)

        }, 2000)
    }


    private fun profileAPI() {
        // Built right away from introspectResponse, which onResponseSuccess has just set; only the
        // send is delayed by 2 s.
        val requestBody = ProfileRequestBody(
            "android",
            accessToken,
            introspectResponse!!.rcoi,
            introspectResponse!!.friendlyName,
            introspectResponse!!.displayName,
            introspectResponse!!.naiRealm,
            introspectResponse!!.providerId,
            "vendor-staging::vendor-staging|${introspectResponse!!.providerId}",
            introspectResponse!!.description,
            14,
            true
        )
        handler.postDelayed({
            progressBar.visibility = View.VISIBLE
            ApiServiceHandler.profileAPI(this, requestBody)
            progressBar.setProgress(95, true)
        }, 2000)
    }


    /**
     * UI changes go to the main thread, and the fetch runs on a new thread because Android forbids
     * network I/O on the main thread.
     */
    private fun downloadUrlToString(urlString: String) {
        runOnUiThread {
            try {
                progressImageStatus.setImageResource(R.drawable.ic_installing)
                progressImageStatus.startAnimation(animationRotate)
            } catch (e : Exception){
                Log.d("Anim", e.stackTraceToString())
            }
        }

        Thread {
            var urlConnection : HttpURLConnection? = null
            try {
                val url = URL(urlString)
                urlConnection = url.openConnection() as HttpURLConnection
                val inputStream = urlConnection.inputStream
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                val stringBuilder = StringBuilder()
                // Rebuilds the body line by line with "\n" after each, so CRLF endings become LF
                // and a final newline is always present.
                var line: String? = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line).append("\n")
                    line = bufferedReader.readLine()
                }
                val content = stringBuilder.toString()
                // Runs on this worker thread, not the UI thread.
                startOperation(content)
            } catch (e: Exception) {
                // Hops to the main thread because onResponseFailure calls showError, which touches
                // views.
                runOnUiThread {
                    Log.d(this@MainActivity::class.java.simpleName, e.stackTraceToString())
                    this.onResponseFailure("", this@MainActivity)
                }
            } finally {
                // Also closes the stream that bufferedReader reads.
                urlConnection?.disconnect()
            }
        }.start()
    }

    /**
     * Reads the error count that onResponseFailure has already raised: at 3 or below it schedules
     * a retry from the token step after 2 s; at 4 or more it shows the final error and stops.
     */
    private fun showError() {
        progressBar.visibility = View.GONE
        progressImageStatus.clearAnimation()
        if (AppConstants.errorCount > 3) {
            ViewUtils.loadGIF(applicationContext, "file:///android_asset/error.gif", progressImageStatus)
            ViewUtils.displayDescription(
                progressTextShort,
                progressTextLong,
                getString(R.string.error_installation),
                getString(R.string.no_configuration_found)
            )
        } else {
            // Resets the bar so the retried chain climbs again from 0.
            progressBar.progress = 0
            ViewUtils.loadGIF(applicationContext, "file:///android_asset/error.gif", progressImageStatus)
            ViewUtils.displayDescription(
                progressTextShort,
                progressTextLong,
                getString(R.string.error_installation),
                getString(R.string.initiate_retry)
            )
            
            handler.postDelayed({
                if (AppConstants.isNetworkConnected(this)) {
                    callTokenAPI()
                } else {
                    showAlertDialog(getString(R.string.please_check_your_internet_connection), getString(R.string.retry))
                }
            }, 2000)
        }
    }


    /**
     * Called from the download thread: parses the downloaded text as a Wi-Fi config of type
     * "application/x-wifi-config", wraps it in a suggestion, shows completion and opens the
     * add-networks settings screen.
     */
    private fun startOperation(wifiConfig: String) {
        val networkSuggestions = mutableListOf<WifiNetworkSuggestion>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val passpointConfig = ConfigParser.parsePasspointConfig("application/x-wifi-config", wifiConfig.toByteArray())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The Q check is implied by the R check, so a suggestion is added only on API 30
                // and up; on API 26 to 29 the list stays empty, yet completion is still shown and
                // the intent still sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    networkSuggestions.add(
                        WifiNetworkSuggestion.Builder()
                            .setPasspointConfig(passpointConfig)
                            .build()
                    )
                }
            }
            // View updates are posted because this method runs on the worker thread.
            runOnUiThread {
                progressImageStatus.clearAnimation()
                ViewUtils.loadGIF(applicationContext, "file:///android_asset/complete.gif", progressImageStatus)
                ViewUtils.displayDescription(
                    progressTextShort, progressTextLong,
                    getString(R.string.complete), getString(R.string.passpoint_installation_is_complete)
                )
            }
            val bundle = Bundle()
            // putParcelableArrayList needs an ArrayList, so the suggestions are copied into one
            // under the key the add-networks screen reads.
            bundle.putParcelableArrayList(Settings.EXTRA_WIFI_NETWORK_LIST, ArrayList(networkSuggestions))
            val intent = Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
            intent.putExtras(bundle)
            // Posting through the main-thread handler lets the worker thread launch the Settings
            // screen 2 s after the "complete" animation starts. Below API 30 no screen handles it.
            handler.postDelayed({
                try {
                    // A missing Settings screen is only logged, leaving the UI on its complete
                    // state.
                    this.startActivityForResult(intent, 0)
                } catch (e : ActivityNotFoundException) {
                    Log.d("Settings", e.stackTraceToString())
                }
            }, 2000)

        } else {
            TODO("VERSION.SDK_INT < O")
        }
    }

    /**
     * Dispatches on the runtime type of each result, stores what the next step needs, then starts
     * that step if the network is up, or else shows a retry dialog that restarts from the token
     * step. Exceptions in any branch go to onResponseFailure with an empty message, and other
     * types are ignored.
     */
    override fun onResponseSuccess(responseObject: Any) {
        if (responseObject is TokenResponse) {
            progressBar.setProgress(30, true)
            try {
                accessToken = responseObject.accessToken
                if (AppConstants.isNetworkConnected(this)) {
                    introspectAPI()
                } else {
                    showAlertDialog(getString(R.string.please_check_your_internet_connection), getString(R.string.retry))
                }
            } catch (e: Exception) {
                this.onResponseFailure("", this)
            }
        } else if (responseObject is IntrospectResponse) {
            progressBar.setProgress(60, true)
            try {
                introspectResponse = responseObject
                if (AppConstants.isNetworkConnected(this)) {
                    profileAPI()
                } else {
                    showAlertDialog(getString(R.string.please_check_your_internet_connection), getString(R.string.retry))
                }
            } catch (e: Exception) {
                this.onResponseFailure("", this)
            }
        } else if (responseObject is ProfileResponse) {
            progressBar.setProgress(100, true)
            try {
                // A null response or URL throws here and takes the failure path; an empty URL does
                // nothing, leaving the bar at 100 with no further step.
                val url = responseObject.response?.url!!
                Log.d("Network", url)
                if (url.isNotEmpty()) {
                    progressBar.visibility = View.GONE
                    ViewUtils.displayDescription(progressTextShort, progressTextLong, getString(R.string.installing), getString(R.string.hang_tight_installation_in_progress))
                    downloadUrlToString(url)

                }
            } catch (e: Exception) {
                this.onResponseFailure("", this)
            }
        }
    }

    override fun onResponseFailure(message: String, obj: Any) {
        // The count is raised before showError reads it, so the fourth failure in a row is the
        // first to stop retrying.
        AppConstants.errorCount++
        Log.d(this@MainActivity::class.java.simpleName, message)
        this.showError()
    }


    /**
     * The default label is close, which only dismisses. The retry action is chosen by comparing
     * the button text with the retry string and restarts from callTokenAPI, or shows this dialog
     * again while still offline.
     */
    fun showAlertDialog(message: String, action: String = getString(R.string.close)) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(action) { _, _ ->
                if (action == getString(R.string.retry)){
                    if (AppConstants.isNetworkConnected(this)) {
                        callTokenAPI()
                    } else {
                        showAlertDialog(getString(R.string.please_check_your_internet_connection), getString(R.string.retry))
                    }
                }
            }.show()
    }
}
