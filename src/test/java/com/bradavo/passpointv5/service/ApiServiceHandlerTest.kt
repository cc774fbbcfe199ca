/*
 * Checks the Basic credentials string, then checks that a rejected token, introspect and profile
 * call each reach onResponseFailure with an empty reply object of their own type. The calls are
 * asynchronous, so the test pumps the main looper until three replies arrive or ten seconds pass.
 */
package com.bradavo.passpointv5.service

import android.os.Looper
import com.bradavo.passpointv5.R
import com.bradavo.passpointv5.model.BasicAuth
import com.bradavo.passpointv5.model.IntrospectResponse
import com.bradavo.passpointv5.model.ProfileRequestBody
import com.bradavo.passpointv5.model.ProfileResponse
import com.bradavo.passpointv5.model.TokenRequestBody
import com.bradavo.passpointv5.model.TokenResponse
import com.bradavo.passpointv5.utils.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class ApiServiceHandlerTest {
    @Test
    fun basicCredentialsAreBase64OfIdAndSecret() {
        // BasicAuth encodes with NO_WRAP, so the expected string has no trailing newline.
        assertEquals("Basic aWQ6czNjcjN0", BasicAuth("id", "s3cr3t").toString())
    }

    @Test
    fun aNonSuccessReplyOfEachCallEndsInOnResponseFailure() {
        // The server must start here, with the credentials of R.string.build_type, before the line
        // below switches the app's build to dev.
        Device.server
        // Credentials of a build that the stand-in doesn't know, and an access token it never issued
        val context = RuntimeEnvironment.getApplication()
        AppConstants.setBuildEnvironment(context, context.getString(R.string.dev))
        val failures = mutableListOf<Any>()
        val replies = object : APIResponse {
            override fun onResponseFailure(message: String, obj: Any) { failures += obj }
            // A success is recorded as "success", so it shows up as an extra element and fails the
            // set comparison.
            override fun onResponseSuccess(responseObject: Any) { failures += "success" }
        }
        ApiServiceHandler.tokenAPI(replies, TokenRequestBody("password", AppConstants.BUILD.clientSecret, "u", "p", "a.b.c"))
        ApiServiceHandler.introspectAPI(replies, "unknown")
        ApiServiceHandler.profileAPI(
            replies, ProfileRequestBody("android", "unknown", listOf("004096"), "f", "d", "r", "p", "g", "d", 14, true)
        )
        // idle() runs the callbacks posted to the main looper, and the sleep gives OkHttp's
        // threads time to finish the calls.
        val end = System.currentTimeMillis() + 10_000
        while (failures.size < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The comparison uses sets, so the order in which the replies arrive doesn't matter.
        assertEquals(setOf(TokenResponse(), IntrospectResponse(), ProfileResponse()), failures.toSet())
    }
}
