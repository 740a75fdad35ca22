/*
 * Covers the login flow end to end: a phone-number login that survives an activity restart, a
 * rejected PIN, and drawer entries that depend on the role, with both ways of logging out. Each
 * test goes through the real login form on a fresh stub server. The last test also checks that
 * logging out leaves no stored login and no session id, and brings back a fresh captcha.
 */
package com.seldabex.portal

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldabex.portal.data.NetworkClient
import com.seldabex.portal.data.Repository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginJobsTest : AppTest() {
    @Test
    fun loginByPhoneOpensShellAndSurvivesRestart() {
        // The identifier field also accepts a phone number; the drawer then names the account and
        // shows its role in upper case.
        compose.login("03211234567", "4444")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Ali Raza").assertExists()
        compose.onNodeWithText("ali.raza (STUDENT)").assertExists()

        // Wiping the in-memory session id before recreate makes the restored session depend on
        // what was stored at login.
        NetworkClient.sessionId = null
        compose.activityRule.scenario.recreate()
        compose.waitForText("Dashboard")
        compose.onNodeWithText("Login").assertDoesNotExist()
        // The session cookie stored at login is handed back to NetworkClient and still accepted.
        assertEquals("success", runBlocking { NetworkClient.makeGetRequest("load_notices") }.optString("status"))
    }

    @Test
    fun rejectedLoginShowsMessageAndNewCaptcha() {
        val first = compose.shownCaptcha()
        compose.typeLogin("admin", "9999")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid credentials. Please verify your PIN.", ShadowToast.getTextOfLatestToast())
        // A rejected login must bring a different captcha, and the typed captcha is cleared: the
        // field keeps its label Captcha with empty text.
        compose.waitUntil(10_000) { compose.shownCaptcha() != first }
        compose.onNodeWithText("Captcha").assertTextEquals("Captcha", "")
        compose.onNodeWithText("Login").assertExists()
    }

    @Test
    fun drawerFollowsRoleAndLogOutClearsSession() {
        compose.login("ali.raza", "4444")
        compose.onNodeWithContentDescription("Menu").performClick()
        for (item in listOf("Fee Challans", "Homework Diary", "School Notices", "Settings", "Log Out")) {
            compose.onNodeWithText(item).assertExists()
        }
        // Staff entries are absent for a student.
        compose.onNodeWithText("Students Directory").assertDoesNotExist()
        compose.onNodeWithText("Attendance Register").assertDoesNotExist()
        compose.onNodeWithText("Log Out").performClick()
        compose.waitForText("Login")

        // A second account, logged in by its phone number in the 92-prefixed form, has the
        // Attendance Register entry.
        compose.login("923004445566", "2222")
        compose.openFromDrawer("Attendance Register")
        compose.onNodeWithText("Load").assertExists()
        compose.openFromDrawer("Settings")
        compose.onNodeWithText("Username: ayesha.khan").assertExists()
        // This time the logout goes through the Settings button.
        compose.onNodeWithText("LOG OUT").performClick()
        compose.waitForText("Login")
        // A new Repository reads persisted state, so isLoggedIn being false shows that the stored
        // login was removed, not just that the screen changed.
        assertFalse(Repository(context()).isLoggedIn)
        assertNull(NetworkClient.sessionId)
        assertNotEquals("", compose.shownCaptcha())
    }
}
