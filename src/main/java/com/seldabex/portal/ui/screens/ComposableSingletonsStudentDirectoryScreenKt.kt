package com.seldabex.portal.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by the student directory screen
internal object ComposableSingletonsStudentDirectoryScreenKt {

    // Title shown in the top bar
    val titleText: @Composable () -> Unit = {
        Text(
            text = "Students Directory",
            color = Color.White,
            fontWeight = FontWeight.ExtraBold
        )
    }

    // Navigation icon in the top bar
    val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = "Menu",
            tint = Color.White
        )
    }

    // Refresh action in the top bar
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Refresh",
            tint = Color.White
        )
    }

    // Placeholder of the search field
    val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "Search by Name or Roll No")
    }

    // Leading icon of the search field
    val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = Color.Gray
        )
    }

    // Label of the dialog's close button
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "CLOSE",
            color = Color(0xFFD51875),
            fontWeight = FontWeight.Bold
        )
    }
}
