package com.bradavo.passpointv5

import android.content.DialogInterface
import android.net.wifi.hotspot2.PasspointConfiguration
import android.os.Bundle
import android.provider.Settings
import com.bradavo.passpointv5.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.Device
import stubs.Device.Companion.restrictions

/** The app's jobs, through MainActivity as the app joins it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val server = Device.server
    /**
     * These expected strings follow Device.screen's format: short text, long text, progress or
     * "hidden", and the image named by its placeholder colour.
     */
    private val noProfile = "screen: \"No profile found\" / \"No configuration found\", progress hidden, image error.gif"
    private val complete = "screen: \"Complete\" / \"Passpoint installation is complete\", progress hidden, image complete.gif"

    /** Runs the app to its end, which must be the "complete" screen, and gives what it asks Settings to add. */
    private fun installed(activity: MainActivity): PasspointConfiguration {
        Device.run(activity)
        assertEquals(complete, Device.screen(activity))
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, intent.action)
        // single() fails the test unless the request holds exactly one suggestion, and the !!
        // fails it if that suggestion has no Passpoint configuration.
        return Device.suggestions(intent).single().passpointConfig!!
    }

    @Test
    fun noManagedConfigurationShowsNoProfile() {
        // An empty Bundle has neither a url nor a password key.
        val activity = Device.launch(Bundle())
        Device.run(activity)
        assertEquals(noProfile, Device.screen(activity))
    }

    @Test
    fun installsTheSubscribersPasspointProfile() {
        val activity = Device.launch(restrictions(server.enrol("ann", "ann-pw"), "ann-pw"))
        val config = installed(activity)
        assertEquals(server.naiRealm, config.homeSp.fqdn)
        assertEquals(server.friendlyName, config.homeSp.friendlyName)
        assertEquals(server.naiRealm, config.credential.realm)
        assertEquals("ann", config.credential.userCredential.username)
        assertEquals(listOf(0x5a03ba0000L, 0x004096L), config.homeSp.roamingConsortiumOis.toList())
    }

    @Test
    fun withoutAnAddNetworksScreenTheAppStillEndsOnComplete() {
        // As on API 26 to 29, where no activity handles Settings.ACTION_WIFI_ADD_NETWORKS.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checkActivities on, starting an activity that nothing resolves throws, yet the test
        // still expects the Complete screen.
        val activity = Device.launch(restrictions(server.enrol("gus", "gus-pw"), "gus-pw"))
        Device.run(activity)
        assertEquals(complete, Device.screen(activity))
    }

    @Test
    fun failuresRetryFromTheTokenCallUntilMoreThanThree() {
        val requests = mutableListOf<String>()
        server.log = { requests += it }
        val activity = Device.launch(restrictions(server.enrol("ben", "ben-pw"), "wrong"))
        Device.run(activity)
        server.log = {}
        // Four token calls and no other request means one attempt plus three retries, each
        // starting again at the token call; errorCount goes 1, 2, 3 and retries, then stops at 4.
        assertEquals(List(4) { "stand-in: POST /v1/subscriber-authentication/token: 401 Client Error" }, requests)
        assertEquals(4, AppConstants.errorCount)
        assertEquals(
            "screen: \"Installation error\" / \"No configuration found\", progress hidden, image error.gif",
            Device.screen(activity)
        )
    }

    @Test
    fun urlWithoutPasswordShowsInvalidFieldsAndCloseOnlyCloses() {
        // A null password leaves the password key out of the Bundle.
        val activity = Device.launch(restrictions(server.enrol("cy", "cy-pw"), null))
        Device.run(activity)
        val dialog = Device.dialog()!!
        assertEquals(
            "dialog: \"Invalid fields were used. Please contact your administrator.\" [Close]",
            Device.dialogText(dialog)
        )
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Device.run(activity)
        assertNull(Device.dialog())
        // After Close, the screen is still at its starting state (empty texts, 0%, no image), so
        // no install was attempted.
        assertEquals("screen: \"\" / \"\", progress 0%, image none", Device.screen(activity))
    }

    @Test
    fun offlineAsksToRetryAndRetryInstallsOnceOnline() {
        // This sets the active NetworkInfo to null, which makes AppConstants.isNetworkConnected
        // false.
        Device.network(false)
        val activity = Device.launch(restrictions(server.enrol("dee", "dee-pw"), "dee-pw"))
        Device.run(activity)
        val dialog = Device.dialog()!!
        assertEquals("dialog: \"Please check your internet connection.\" [Retry]", Device.dialogText(dialog))
        // The network has to be back before the click so that the retry finds a connection.
        Device.network(true)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("dee", installed(activity).credential.userCredential.username)
    }

    @Test
    fun changedConfigurationShowsNoProfileOrInstallsTheNewSubscriber() {
        val activity = Device.launch(restrictions(server.enrol("eve", "eve-pw"), "eve-pw"))
        assertEquals("eve", installed(activity).credential.userCredential.username)
        // An empty url string is expected to end on the same no-profile screen as a missing key.
        Device.changeConfiguration(restrictions("", "fay-pw"))
        Device.run(activity)
        assertEquals(noProfile, Device.screen(activity))
        // changeConfiguration sends ACTION_APPLICATION_RESTRICTIONS_CHANGED, and the app is
        // expected to install the new subscriber without being relaunched.
        Device.changeConfiguration(restrictions(server.enrol("fay", "fay-pw"), "fay-pw"))
        assertEquals("fay", installed(activity).credential.userCredential.username)
    }

    @Test
    fun isValidConfigurationsNeedsAUrlAndAPassword() {
        val activity = Device.launch(Bundle())
        // Missing keys and empty strings give false, and only a non-empty url with a non-empty
        // password gives true.
        assertFalse(activity.isValidConfigurations(Bundle()))
        assertFalse(activity.isValidConfigurations(restrictions("", "pw")))
        assertFalse(activity.isValidConfigurations(restrictions("https://enrol.example/t", "")))
        assertTrue(activity.isValidConfigurations(restrictions("https://enrol.example/t", "pw")))
        // A url without a password key is expected to throw NullPointerException, not return
        // false.
        assertThrows(NullPointerException::class.java) {
            activity.isValidConfigurations(restrictions("https://enrol.example/t", null))
        }
    }
}
