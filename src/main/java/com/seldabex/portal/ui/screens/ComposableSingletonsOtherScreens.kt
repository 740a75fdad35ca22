/*
 * Holds fixed composable lambdas for the notices, homework and settings screens: top-bar titles,
 * menu and refresh icons, settings labels and the contents of two buttons. Each property is built
 * once, when the object is first used, so every access returns the same lambda instance. Title and
 * icon lambdas draw in white, while the settings text leaves color to the surrounding theme.
 */
package com.seldabex.portal.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas shared by the notices, homework and settings screens.
 */
object ComposableSingletonsOtherScreens {
    // Notices Screen
    val schoolNoticesTitle: @Composable () -> Unit = {
        Text("School Notices", color = Color.White, fontWeight = FontWeight.ExtraBold)
    }

    /**
     * Only draws the icon with "Menu" as its accessibility description, and click handling must
     * come from whatever wraps it.
     */
    val menuIconNotices: @Composable () -> Unit = {
        Icon(Icons.Filled.Menu, "Menu", tint = Color.White)
    }

    val refreshIconNotices: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, "Refresh", tint = Color.White)
    }

    // Homework Screen
    val homeworkDiaryTitle: @Composable () -> Unit = {
        Text("Homework Diary", color = Color.White, fontWeight = FontWeight.ExtraBold)
    }

    /**
     * Same content as the notices menu icon, but kept as a separate instance for this screen.
     */
    val menuIconHomework: @Composable () -> Unit = {
        Icon(Icons.Filled.Menu, "Menu", tint = Color.White)
    }

    val refreshIconHomework: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, "Refresh", tint = Color.White)
    }

    // Settings Screen
    val settingsTitle: @Composable () -> Unit = {
        Text("Settings", color = Color.White, fontWeight = FontWeight.ExtraBold)
    }

    /**
     * The settings screen gets only a menu icon, with no matching refresh lambda.
     */
    val menuIconSettings: @Composable () -> Unit = {
        Icon(Icons.Filled.Menu, "Menu", tint = Color.White)
    }

    // Settings Screen content
    val serverUrlLabel: @Composable () -> Unit = {
        Text("Server URL API Endpoint")
    }

    /**
     * Shows a fixed literal rather than reading any stored setting, so this text never changes at
     * runtime.
     */
    val serverUrlValue: @Composable () -> Unit = {
        Text("https://192.168.0.107:8000")
    }

    /**
     * Uses RowScope as its receiver so it can serve as row-based button content, laid out as icon,
     * 8 dp gap, then label. The null description marks the icon decorative, since the text names
     * the action.
     */
    val clearCacheButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.DeleteSweep, null)
        Spacer(Modifier.width(8.dp))
        Text("Clear Cache & Restore Local DB", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses the same icon, gap and label layout as the clear-cache content, but keeps the label at
     * the default size instead of 12 sp.
     */
    val logOutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.ExitToApp, null)
        Spacer(Modifier.width(8.dp))
        Text("LOG OUT", fontWeight = FontWeight.Bold)
    }
}
