package com.seldabex.portal

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Root composable set as the activity's content: the app theme around the navigation host.
 */
@Composable
fun App() {
    MaterialTheme {
        MainNavigation()
    }
}
