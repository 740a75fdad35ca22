/*
 * Checks what three list screens show to different logged-in users, using the stub server's data:
 * the admin dashboard's figures, one student's homework and one user's notices. The homework and
 * notices tests also count rows in the local database and expect exactly as many as were listed.
 */
package com.seldabex.portal

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class ListScreensTest : AppTest() {
    @Test
    fun dashboardShowsServerStatistics() {
        compose.login("admin", "1234")
        compose.waitForText("Mathematics: 81.5%")
        // onNodeWithText matches whole texts by default, so "4" must be a node's entire text, not
        // part of a longer one.
        compose.onNodeWithText("4").assertExists()
        compose.onNodeWithText("Rs. 16200").assertExists()
        compose.onNodeWithText("Rs. 17700").assertExists()
        compose.onNodeWithText("50%").assertExists()
        compose.onNodeWithText("Science: 78.5%").assertExists()
    }

    @Test
    fun homeworkDiaryShowsOwnClassOnly() {
        // Logs in with "1001" in the identifier field, whose label accepts a roll or GR number.
        compose.login("1001", "4444")
        compose.openFromDrawer("Homework Diary")
        compose.waitForText("Addition Worksheet")
        compose.onNodeWithText("Spelling List").assertExists()
        // Builds the due date from the stub server's first homework record instead of hard-coding
        // it.
        compose.onNodeWithText("Class: Class 1 - A  |  Due: ${server.server.homework[0]["due_date"]}").assertExists()
        compose.onNodeWithText("Plant Diagram").assertDoesNotExist()
        assertEquals(2L, localCount("homework"))
    }

    @Test
    fun noticesFollowTheRole() {
        compose.login("sara.malik", "5555")
        compose.openFromDrawer("School Notices")
        compose.waitForText("Winter Vacation")
        compose.onNodeWithText("Fee Submission Deadline").assertExists()
        // Staff Meeting must not be listed for this user.
        compose.onNodeWithText("Staff Meeting").assertDoesNotExist()
        assertEquals(2L, localCount("notices"))
    }
}
