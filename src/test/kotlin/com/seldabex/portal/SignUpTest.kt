package com.seldabex.portal

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignUpTest : AppTest() {
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    private fun fillSteps(username: String) {
        compose.onNodeWithText("New student? Sign Up").performClick()
        type("Full Name", "Zara Ahmed")
        type("Father Name", "Ahmed Ali")
        type("Father CNIC", "35202-1234567-1")
        type("Date of Birth (YYYY-MM-DD)", "2018-04-02")
        type("Address", "House 9, Lahore")
        type("Class", "Class 1")
        type("Section", "B")
        compose.onNodeWithText("Next").performClick()
        type("Username", username)
        type("Phone", "03009998877")
        type("PIN", "2468")
    }

    /** Picks a document through the activity's chooser, answering the launched intent with [uri]. */
    private fun attach(button: String, uri: Uri, bytes: ByteArray) {
        shadowOf(context().contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        compose.onNodeWithText("Attach $button").performClick()
        compose.activityRule.scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }

    @Test
    fun signUpWithDocumentsReachesStepThreeAndCanLogIn() {
        fillSteps("zara.ahmed")
        attach("B-Form", Uri.parse("content://docs.test/bform.jpg"), byteArrayOf(1, 2, 3))
        attach("Father CNIC Copy", Uri.parse("content://docs.test/cnic.png"), byteArrayOf(4, 5))
        compose.onNodeWithText("B-Form: bform.jpg ✓").assertExists()
        compose.onNodeWithText("Register").performClick()

        compose.waitForText("Registration submitted!")
        val stored = server.server.students.last()
        compose.onNodeWithText("GR No: ${stored["gr_no"]}").assertExists()
        compose.onNodeWithText("Status: pending").assertExists()
        val docs = server.server.documents[stored["id"]]!!
        assertEquals("cnic.png", docs["father_cnic"]!!.key)
        assertArrayEquals(byteArrayOf(1, 2, 3), docs["b_form"]!!.value)

        compose.onNodeWithText("Back to Login").performClick()
        compose.login("zara.ahmed", "2468")
    }

    @Test
    fun refusedSignUpShowsServerMessageAndStaysOnStepTwo() {
        fillSteps("ali.raza")
        attach("Father CNIC Copy", Uri.parse("content://docs.test/cnic.png"), byteArrayOf(4, 5))
        compose.onNodeWithText("Register").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("B-Form document is required.", ShadowToast.getTextOfLatestToast())

        attach("B-Form", Uri.parse("content://docs.test/bform.jpg"), byteArrayOf(1))
        compose.onNodeWithText("Register").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Username already taken." }
        compose.onNodeWithText("Register").assertExists()
    }

    @Test
    fun chooserCallbackIsAnsweredOnceWithEveryPickedUri() {
        val (a, b, c) = listOf("a", "b", "c").map { Uri.parse("content://docs.test/$it") }
        compose.activityRule.scenario.onActivity { activity ->
            val answers = mutableListOf<List<Uri>?>()
            val request = Intent(Intent.ACTION_GET_CONTENT)
            activity.setFilePathCallback { answers.add(it?.toList()) }
            // A second request answers the first with null.
            activity.setFilePathCallback { answers.add(it?.toList()) }
            activity.fileChooserLauncher.launch(request)
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
            activity.setFilePathCallback { answers.add(it?.toList()) }
            activity.fileChooserLauncher.launch(request)
            val clip = ClipData.newRawUri("docs", a).apply { addItem(ClipData.Item(b)) }
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(c).apply { clipData = clip })
            // Answered and cleared: a late result reaches nobody.
            activity.fileChooserLauncher.launch(request)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(c))
            assertEquals(listOf(null, null, listOf(a, b)), answers)
        }
    }
}
