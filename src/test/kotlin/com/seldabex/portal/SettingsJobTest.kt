package com.seldabex.portal

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.seldabex.portal.data.Repository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SettingsJobTest : AppTest() {
    @Test
    fun clearCacheRestoresSeedRowsAndKeepsLogin() {
        compose.login("ali.raza", "4444")
        compose.openFromDrawer("School Notices")
        compose.waitForText("Winter Vacation")
        compose.openFromDrawer("Fee Challans")
        compose.waitForText("CH-00002")
        assertTrue(localCount("fees") > 0)

        compose.openFromDrawer("Settings")
        compose.onNodeWithText("Username: ali.raza").assertExists()
        compose.onNodeWithText("Server URL API Endpoint").assertExists()
        compose.onNodeWithText("Clear Cache & Restore Local DB").performClick()
        assertEquals("Local cache cleared and database restored", ShadowToast.getTextOfLatestToast())
        for (table in listOf("users", "students", "fees", "notices", "homework", "teachers")) {
            assertEquals(table, 0L, localCount(table))
        }
        assertEquals(5L, localCount("sections"))
        assertEquals(3L, localCount("class_fees"))
        assertEquals(2L, localCount("school_settings"))
        assertTrue(Repository(context()).isLoggedIn)
        compose.onNodeWithText("LOG OUT").assertExists()
    }
}
