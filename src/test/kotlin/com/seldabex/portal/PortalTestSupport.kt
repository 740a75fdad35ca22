/*
 * Supplies the shared JUnit setup and Compose test helpers for the app tests. SchoolServerRule
 * starts the stub server and writes its URL into the app's preferences. AppTest chains that rule
 * outside the Compose rule, so the server is up and configured before MainActivity launches and is
 * stopped only after it closes. The helpers fill in the login form by its field labels, read the
 * captcha off the screen by its four-digit text, open drawer entries and count rows in the local
 * database.
 */
package com.seldabex.portal

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.seldabex.portal.data.DatabaseHelper
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SchoolServer

/** Starts the stub school server and points the app's Server URL setting at it before launch. */
class SchoolServerRule : ExternalResource() {
    lateinit var server: SchoolServer
    /**
     * Read after before() has run, since server is lateinit; the port comes back from the server
     * itself.
     */
    val url get() = "http://127.0.0.1:${server.port()}"

    override fun before() {
        server = SchoolServer(0)
        // commit() writes synchronously, so the URL is in place before the activity reads
        // preferences at launch.
        context().getSharedPreferences("SMGPrefs", Context.MODE_PRIVATE).edit().putString("server_url", url).commit()
    }

    override fun after() = server.stop()
}

/** Launches MainActivity, the launcher activity, against a fresh stub school server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server = SchoolServerRule()
    protected val compose = createAndroidComposeRule<MainActivity>()
    /**
     * outerRule(server).around(compose) makes the server's before run first and its after run
     * last.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(compose)
}

fun context(): Context = ApplicationProvider.getApplicationContext()

/**
 * Opens a fresh helper on each call and counts every row of table, whose name goes into the SQL as
 * given.
 */
fun localCount(table: String): Long =
    DatabaseHelper(context()).readableDatabase.compileStatement("SELECT COUNT(*) FROM $table").simpleQueryForLong()

/**
 * Matches a node whose Text holds an entry of exactly four digits, e.g. "4821"; "482" or "48210"
 * do not match.
 */
private val captchaMatcher = SemanticsMatcher("shows a 4-digit captcha") { node ->
    node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d{4}")) } == true
}

/**
 * Waits up to 10 seconds; with substring true, any node containing text counts.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The captcha code shown on the login screen, once the server has answered. */
fun ComposeTestRule.shownCaptcha(): String {
    waitUntil(10_000) { onAllNodes(captchaMatcher).fetchSemanticsNodes().isNotEmpty() }
    // Returns the first text of the first matching node.
    return onAllNodes(captchaMatcher).fetchSemanticsNodes()[0].config[SemanticsProperties.Text][0].text
}

fun ComposeTestRule.typeLogin(id: String, pin: String) {
    // The captcha is read before typing, because shownCaptcha waits until the server's captcha is
    // on screen.
    val captcha = shownCaptcha()
    onNodeWithText("Phone / Roll No / GR No").performTextInput(id)
    onNodeWithText("PIN").performTextInput(pin)
    onNodeWithText("Captcha").performTextInput(captcha)
    onNodeWithText("Login").performClick()
}

/** Logs in through the form and waits for the drawer shell's Dashboard. */
fun ComposeTestRule.login(id: String, pin: String) {
    typeLogin(id, pin)
    waitForText("Dashboard")
}

fun ComposeTestRule.openFromDrawer(item: String) {
    onNodeWithContentDescription("Menu").performClick()
    onNodeWithText(item).performClick()
    // waitForIdle lets the drawer close and the chosen screen compose before the caller queries
    // it.
    waitForIdle()
}
