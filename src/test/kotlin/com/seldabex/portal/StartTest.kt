package com.seldabex.portal

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launcherShowsLoginFormWithServerCaptcha() {
        compose.onNodeWithText("Server URL").assertIsDisplayed()
        compose.onNodeWithText(server.url).assertIsDisplayed()
        compose.onNodeWithText("Phone / Roll No / GR No").assertIsDisplayed()
        compose.onNodeWithText("PIN").assertIsDisplayed()
        compose.onNodeWithText("Captcha").assertIsDisplayed()
        compose.onNodeWithText("Login").assertIsDisplayed()
        val captcha = compose.shownCaptcha()
        assertEquals(4, captcha.length)
    }
}
