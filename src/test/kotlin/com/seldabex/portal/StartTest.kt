package com.seldabex.portal

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = SchoolServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(compose)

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
