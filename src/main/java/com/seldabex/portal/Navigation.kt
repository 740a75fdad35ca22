package com.seldabex.portal

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.seldabex.portal.ui.main.MainScreen
import kotlinx.serialization.Serializable

/**
 * The single top-level destination; MainScreen decides between login and the drawer shell.
 */
@Serializable data object Main : NavKey

@Composable
fun MainNavigation() {
    // The back stack starts with Main as its only entry.
    val backStack = rememberNavBackStack(Main)
    NavDisplay(
        onBack = { backStack.removeLastOrNull() },
        backStack = backStack,
        entryProvider = entryProvider {
            // Only Main has an entry here; keys pushed through onItemClick need their own
            // entry to be shown.
            entry<Main> {
                MainScreen(
                    onItemClick = { key ->
                        backStack.add(key)
                    }
                )
            }
        }
    )
}
