/*
 * Drives a student paying an unpaid fee challan through the Raast dialog against the stub school
 * server. The test first cancels the dialog, then confirms with the phone field emptied. After
 * each step it checks that the second challan in the server's fees list is still Unpaid. Only a
 * confirm with a typed number settles the challan; after that the screen shows today's paid date
 * and no Pay Now button.
 */
package com.seldabex.portal

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class FeesJobTest : AppTest() {
    @Test
    fun studentPaysUnpaidChallanByRaast() {
        compose.login("ali.raza", "4444")
        compose.openFromDrawer("Fee Challans")
        // Waiting for the challan number makes sure the list has loaded before its buttons are
        // looked up.
        compose.waitForText("CH-00002")
        // The parent view leaves out the staff view's student line.
        compose.onNodeWithText("Ali Raza (Class 1 - A)").assertDoesNotExist()

        compose.onNodeWithText("Pay Now").performClick()
        // The dialog opens with this number already in its phone field.
        compose.onNodeWithText("923211234567").assertExists()
        compose.onNodeWithText("CANCEL").performClick()
        compose.onNodeWithText("Confirm & Pay").assertDoesNotExist()
        assertEquals("Unpaid", server.server.fees[1]["status"])

        compose.onNodeWithText("Pay Now").performClick()
        compose.onNodeWithText("923211234567").performTextClearance()
        compose.onNodeWithText("Confirm & Pay").performClick()
        // The toast is the only visible sign that the empty number was refused; the next line
        // checks that nothing was paid.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Enter a valid Raast phone number." }
        assertEquals("Unpaid", server.server.fees[1]["status"])

        compose.onNodeWithText("Your Raast Phone Number").performTextInput("03211234567")
        compose.onNodeWithText("Confirm & Pay").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Payment Settled Successfully!" }
        // LocalDate.now() prints as yyyy-MM-dd, so after payment the screen must show today's date
        // in that form.
        compose.waitForText("Paid on: ${LocalDate.now()}")
        compose.onNodeWithText("Pay Now").assertDoesNotExist()
        compose.onNodeWithText("Confirm & Pay").assertDoesNotExist()
        assertEquals("Paid", server.server.fees[1]["status"])
        // The server records the full 4000.0 as paid for this challan.
        assertEquals(4000.0, server.server.fees[1]["amount_paid"])
    }
}
