/*
 * Holds fixed Compose content for the fee challan screen: the title, the menu and refresh icons,
 * the payment dialog's title and phone-field texts, and the cancel and pay button contents. Each
 * lambda is built once when the object is first accessed and takes no parameters. Callers
 * therefore reuse the same instances and always render identical text and icons.
 */
package com.seldabex.portal.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsFeesScreen {
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "Fee Challans",
            color = Color.White,
            fontWeight = FontWeight.ExtraBold
        )
    }

    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = "Menu",
            tint = Color.White
        )
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Refresh",
            tint = Color.White
        )
    }

    /**
     * The RowScope receiver lets this lambda fill slots that expect row content, as Material3
     * button content lambdas do.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "CANCEL",
            color = Color.Gray
        )
    }

    internal val payDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Raast Direct Settlement \u26a1",
            fontWeight = FontWeight.Bold
        )
    }

    internal val raastPhoneLabel: @Composable () -> Unit = {
        Text(text = "Your Raast Phone Number")
    }

    internal val raastPhonePlaceholder: @Composable () -> Unit = {
        Text(text = "e.g. 03001234567")
    }

    /**
     * The icon has a null contentDescription, so accessibility services skip it and read only the
     * "Pay Now" text beside it; the 6.dp spacer separates the two within the row.
     */
    internal val payNowButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Payments,
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Pay Now",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
