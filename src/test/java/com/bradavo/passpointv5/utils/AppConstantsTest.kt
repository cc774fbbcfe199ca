/*
 * Tests the build-environment lookup and the token parsing in AppConstants under Robolectric,
 * which supplies the string resources and android.util.Base64.
 */
package com.bradavo.passpointv5.utils

import com.bradavo.passpointv5.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AppConstantsTest {
    @Test
    fun eachBuildTypeSelectsItsOwnEnvironment() {
        val context = RuntimeEnvironment.getApplication()
        val buildTypes = listOf(R.string.dev, R.string.dev_func, R.string.stage, R.string.prod, R.string.prod_ca)
        // Each resource string has to select the environment holding that same id;
        // setBuildEnvironment's first{} throws if none matches.
        val chosen = buildTypes.map {
            AppConstants.setBuildEnvironment(context, context.getString(it))
            AppConstants.BUILD
        }
        assertEquals(buildTypes, chosen.map { it.buildType })
    }

    @Test
    fun readsTheMainTokenAndUserNameFromTheEnrolmentUrl() {
        // The payload is encoded base64url without padding, the form extractUserName decodes.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"username":"gus"}""".toByteArray())
        // Only the middle part is read, so the header and signature can stay fixed.
        val mainToken = "eyJhbGciOiJIUzI1NiJ9.$payload.c2lnbmF0dXJl"
        assertEquals(mainToken, AppConstants.extractMainToken("https://enrol.example/enrol/$mainToken"))
        assertEquals("gus", AppConstants.extractUserName(mainToken))
    }

    @Test
    fun aUrlOrTokenThatDoesNotFitThrows() {
        // No path, two parts, and a payload with no username
        for (url in listOf("https://enrol.example", "https://enrol.example/enrol/a.b", "https://enrol.example/enrol/e30.e30.c2ln")) {
            // Exception covers all three failures: the !! on a missing path segment, the
            // three-part require, and getString on a missing key.
            assertThrows(Exception::class.java) { AppConstants.extractUserName(AppConstants.extractMainToken(url)) }
        }
    }
}
