/*
 * Keeps the dashboard screen's fixed slot content as lambdas in one internal object: a white
 * extra-bold title plus white menu and refresh icons, styled the same as the attendance screen's.
 */
package com.seldabex.portal.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// ---- Title and icon slot composables ----

internal object ComposableSingletonsDashboardScreenKt {
    /**
     * Takes no receiver, so it fits any plain composable slot, such as a top bar title.
     */
    internal val titleText: @Composable () -> Unit = {
        Text(text = "Dashboard", color = Color.White, fontWeight = FontWeight.ExtraBold)
    }

    internal val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White)
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White)
    }
}
