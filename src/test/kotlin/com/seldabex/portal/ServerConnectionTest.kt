package com.seldabex.portal

import android.content.Context
import com.seldabex.portal.data.NetworkClient
import com.seldabex.portal.data.Repository
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerConnectionTest {
    @get:Rule val server = SchoolServerRule()

    @Test
    fun captchaThenLoginAgainstTheServer() = runBlocking {
        val repository = Repository(context())
        val res = repository.login("admin", "1234", repository.getCaptcha())
        assertEquals("success", res.optString("status"))
        assertEquals("admin", res.optString("role"))
        assertTrue(repository.isLoggedIn)
        // The login's sync caches the server's lists locally, teachers included.
        assertEquals(2L, localCount("teachers"))
        assertEquals(4L, localCount("students"))
        // The user is cached for offline login with a hash of the PIN, never the PIN itself.
        assertEquals(1L, localCount("users"))
        assertEquals(0L, localCount("users WHERE password = '1234'"))
    }

    @Test
    fun withNoStoredServerUrlTheDefaultIsHttps() {
        context().getSharedPreferences("SMGPrefs", Context.MODE_PRIVATE).edit().remove("server_url").commit()
        assertTrue(Repository(context()).serverUrl.startsWith("https://"))
    }

    @Test
    fun studentLogsInByRollNoOrGrNoAndCaptchaIsSingleUse() = runBlocking {
        val repository = Repository(context())
        val captcha = repository.getCaptcha()
        assertEquals("success", repository.login("1001", "4444", captcha).optString("status"))
        assertEquals(1, repository.loggedStudentId)
        val reused = repository.login("GR-5002", "5555", captcha)
        assertEquals("Invalid captcha code. Please try again.", reused.optString("message"))
        val byGr = repository.login("GR-5002", "5555", repository.getCaptcha())
        assertEquals("Sara Malik", byGr.optString("full_name"))
    }

    @Test
    fun unreachableServerAnswersErrorInsteadOfThrowing() = runBlocking {
        val closedPort = ServerSocket(0).use { it.localPort }
        NetworkClient.serverUrl = "http://127.0.0.1:$closedPort"
        val res = NetworkClient.makeGetRequest("get_captcha")
        assertEquals("error", res.optString("status"))
        assertTrue(res.optString("message").isNotEmpty())
    }
}
