/*
 * The device stand-in: starts the app as a phone would, run by Robolectric, and prints what it
 * shows. Run it with `mvn -q test -Dtest=Device` and the options in the README; it is not part of
 * the test suite, whose tests use its helpers below. It starts the stand-in server (StandInServer),
 * enrols the subscriber there, points the app at it, hands MainActivity the administrator's managed
 * configuration and keeps the main looper going until the app has nothing left to do.
 */
package stubs

import android.content.DialogInterface
import android.content.Intent
import android.content.RestrictionsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiNetworkSuggestion
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bradavo.passpointv5.MainActivity
import com.bradavo.passpointv5.R
import com.bradavo.passpointv5.service.ApiServiceHandler
import com.bradavo.passpointv5.utils.AppConstants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device {
    @Test
    fun start() {
        val user = System.getProperty("user", "subscriber")
        val password = System.getProperty("password", "subscriber-password")
        val offline = System.getProperty("offline") == "true"
        server.log = ::println
        val link = server.enrol(user, password)
        println("stand-in: enrolled $user: $link")
        if (offline) network(false)
        val activity = launch(restrictions(option("config.url", link), option("config.password", password)))
        run(activity, ::println)
        if (offline) {
            network(true)
            println("network: connected; pressing the dialog's button")
            dialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            shadowOf(Looper.getMainLooper()).idle() // the dialog closes
            run(activity, ::println)
        }
        printSettingsRequest(activity)
        if (listOf("change.user", "change.url", "change.password").any { System.getProperty(it) != null }) {
            val user2 = System.getProperty("change.user", "second-subscriber")
            val password2 = System.getProperty("change.password", "second-password")
            val link2 = server.enrol(user2, password2)
            println("administrator: managed configuration changed to $user2")
            changeConfiguration(restrictions(option("change.url", link2), option("change.password", password2)))
            run(activity, ::println)
            printSettingsRequest(activity)
        }
        System.getProperty("screenshot")?.let { screenshot(activity, File(it)) }
    }

    /** A property's value, its default when it isn't given, or null (the key left out) for "absent". */
    private fun option(name: String, default: String): String? =
        when (val value = System.getProperty(name)) {
            null -> default
            "absent" -> null
            else -> value
        }

    private fun printSettingsRequest(activity: MainActivity) {
        val intent = shadowOf(activity).nextStartedActivityForResult?.intent ?: return
        println("settings request: ${intent.action}")
        for (suggestion in suggestions(intent)) {
            val config = suggestion.passpointConfig!!
            println(
                "  suggestion: FQDN ${config.homeSp.fqdn}, friendly name ${config.homeSp.friendlyName}, " +
                    "realm ${config.credential.realm}, username ${config.credential.userCredential.username}, " +
                    "RCOIs ${config.homeSp.roamingConsortiumOis.joinToString(",") { java.lang.Long.toHexString(it) }}"
            )
        }
    }

    companion object {
        /** Started once: the app's Retrofit instances read their base URLs only when first built. */
        val server: StandInServer by lazy {
            // As a phone's VM has it, so that Retrofit and OkHttp answer on the main looper
            System.setProperty("java.vm.name", "Dalvik")
            val app = RuntimeEnvironment.getApplication()
            AppConstants.setBuildEnvironment(app, app.getString(R.string.build_type))
            StandInServer(AppConstants.BUILD.clientID, AppConstants.BUILD.clientSecret).start().also {
                ApiServiceHandler.BASE_URL = it.url("/v1/subscriber-authentication/")
                ApiServiceHandler.PROFILE_URL = it.url("/profile-service/")
            }
        }

        private val images = mapOf(
            0xFFD32F2F.toInt() to "error.gif",
            0xFF388E3C.toInt() to "complete.gif",
            0xFF1976D2.toInt() to "ic_download",
            0xFFFFA000.toInt() to "ic_installing"
        )

        fun restrictions(url: String?, password: String?) = Bundle().apply {
            url?.let { putString("url", it) }
            password?.let { putString("password", it) }
        }

        /** Starts the app in a new process, with the administrator's managed configuration. */
        fun launch(restrictions: Bundle): MainActivity {
            server
            AppConstants.errorCount = 0
            restrictionsManager().setApplicationRestrictions(restrictions)
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /** The administrator changes the managed configuration, and the system tells the app. */
        fun changeConfiguration(restrictions: Bundle) {
            restrictionsManager().setApplicationRestrictions(restrictions)
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        }

        private fun restrictionsManager() =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager::class.java))

        fun network(connected: Boolean) {
            val connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivityManager).setActiveNetworkInfo(
                if (connected) ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
                ) else null
            )
        }

        /**
         * Moves the main looper's clock on while the app works, printing each screen and dialog as it
         * comes, until nothing is scheduled, no call is running and nothing has changed for a second.
         */
        fun run(activity: MainActivity, print: (String) -> Unit = {}) {
            val looper = shadowOf(Looper.getMainLooper())
            var screen = ""
            var dialog: String? = null
            var quietMillis = 0
            val end = System.currentTimeMillis() + 120_000
            while (quietMillis < 1000 && System.currentTimeMillis() < end) {
                // One due task at a time, so that no screen goes by unseen; the clock runs at five
                // times real time, leaving the app's threads their time
                if (!looper.isIdle) {
                    looper.runOneTask()
                } else {
                    Thread.sleep(20)
                    if (looper.nextScheduledTaskTime != Duration.ZERO) ShadowSystemClock.advanceBy(Duration.ofMillis(100))
                }
                val nowScreen = screen(activity)
                val nowDialog = dialog()?.let { dialogText(it) }
                val changed = nowScreen != screen || nowDialog != dialog
                if (nowScreen != screen) print(nowScreen)
                if (nowDialog != dialog && nowDialog != null) print(nowDialog)
                screen = nowScreen
                dialog = nowDialog
                val busy = looper.nextScheduledTaskTime != Duration.ZERO ||
                    ApiServiceHandler.client.dispatcher.runningCallsCount() > 0
                quietMillis = if (changed || busy) 0 else quietMillis + 20
            }
        }

        fun screen(activity: MainActivity): String {
            val progress = activity.findViewById<ProgressBar>(R.id.progress_linear)
            return "screen: \"${activity.findViewById<TextView>(R.id.textview_progress_short).text}\"" +
                " / \"${activity.findViewById<TextView>(R.id.textview_progress_long).text}\"" +
                ", progress ${if (progress.visibility == View.VISIBLE) "${progress.progress}%" else "hidden"}" +
                ", image ${image(activity.findViewById(R.id.imageview_status))}"
        }

        /** Which placeholder the view shows, told by its colour. */
        fun image(view: ImageView): String {
            if (view.drawable == null || view.width == 0) return "none"
            val colour = draw(view).getPixel(view.width / 2, view.height / 2)
            return images[colour] ?: "#%08x".format(colour)
        }

        /** The dialog on screen, if any. */
        fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

        fun dialogText(dialog: AlertDialog) =
            "dialog: \"${dialog.findViewById<TextView>(android.R.id.message)!!.text}\"" +
                " [${dialog.getButton(DialogInterface.BUTTON_POSITIVE).text}]"

        fun suggestions(intent: Intent): List<WifiNetworkSuggestion> =
            intent.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, WifiNetworkSuggestion::class.java)!!

        private fun draw(view: View) =
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

        fun screenshot(activity: MainActivity, file: File) {
            file.outputStream().use { draw(activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $file")
        }
    }
}
