package com.seldabex.portal

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class StaffJobsTest : AppTest() {
    @Test
    fun directorySearchAndHistoryDialog() {
        compose.login("admin", "1234")
        compose.openFromDrawer("Students Directory")
        compose.waitForText("Ali Raza")
        compose.onNodeWithText("Usman Tariq").assertDoesNotExist()
        compose.onNodeWithText("Search by Name or Roll No").performTextInput("sara")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Ali Raza").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Sara Malik").performClick()

        compose.waitForText("Mathematics (Mid-Term): 95/100 Excellent")
        compose.onNodeWithText("Presents: 2  Absents: 0  Leaves: 1").assertExists()
        compose.onNodeWithText("CH-00004 ${server.server.fees[3]["billing_month"]}: Rs. 4500 Unpaid").assertExists()
        compose.onNodeWithText("B-Form: on file").assertExists()
        compose.onNodeWithText("Leaving Certificate: missing").assertExists()
        assertEquals(2L, localCount("fees"))
        compose.onNodeWithText("CLOSE").performClick()
        compose.onNodeWithText("Mathematics (Mid-Term): 95/100 Excellent").assertDoesNotExist()

        // The opened history brought Sara's challans in: staff see whose they are, and no Pay Now.
        compose.openFromDrawer("Fee Challans")
        compose.waitForText("CH-00004")
        compose.onAllNodesWithText("Sara Malik (Class 1 - A)").assertCountEquals(2)
        compose.onNodeWithText("Pay Now").assertDoesNotExist()
    }

    @Test
    fun attendanceSaveIsKeptAcrossReload() {
        compose.login("ayesha.khan", "2222")
        compose.openFromDrawer("Attendance Register")
        compose.onNodeWithText("Class").performTextInput("Class 1")
        compose.onNodeWithText("Section").performTextInput("A")
        compose.onNodeWithText("Load").performClick()
        compose.waitForText("Sara Malik")
        val mark = { label: String -> compose.onAllNodes(hasText(label) and hasClickAction() and !hasSetTextAction()) }
        mark("A")[0].performClick()
        mark("L")[1].performClick()
        compose.onNodeWithText("Save Attendance").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Attendance saved for 2 students." }
        val today = LocalDate.now().toString()
        assertEquals("Absent", server.server.attendance[1]!![today])
        assertEquals("Leave", server.server.attendance[2]!![today])
        assertEquals(2L, localCount("attendance"))

        // Reloaded, the register starts from today's records, so saving again keeps them.
        server.server.attendance[1]!![today] = "Leave"
        compose.onNodeWithContentDescription("Refresh").performClick()
        val loading = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        compose.waitUntil(10_000) { compose.onAllNodes(loading).fetchSemanticsNodes().isEmpty() }
        ShadowToast.reset()
        compose.onNodeWithText("Save Attendance").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Leave", server.server.attendance[1]!![today])
        assertEquals("Leave", server.server.attendance[2]!![today])
    }
}
