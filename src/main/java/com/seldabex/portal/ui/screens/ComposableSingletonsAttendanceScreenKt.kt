/*
 * Keeps the attendance screen's fixed slot content as lambdas in one internal object, each created
 * once and reusable by reference: a white extra-bold title, white menu and refresh icons, and
 * three small bold letter labels.
 */
package com.seldabex.portal.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ---- Title, icon and button-label slot composables ----

internal object ComposableSingletonsAttendanceScreenKt {
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "Attendance Register",
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
        )
    }

    /**
     * Each icon has a content description so accessibility services can announce it, and its white
     * tint matches the title's colour.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White)
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White)
    }

    /**
     * The RowScope receiver means these labels fit only slots whose content is laid out in a row,
     * such as button content.
     */
    internal val labelP: @Composable RowScope.() -> Unit = {
        Text(text = "P", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val labelA: @Composable RowScope.() -> Unit = {
        Text(text = "A", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val labelL: @Composable RowScope.() -> Unit = {
        Text(text = "L", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
