package com.seldabex.portal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation3.runtime.NavEntry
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
        // Only Main has an entry here; a key pushed through onItemClick without an entry of its
        // own is taken off the stack again, so the app stays where it was.
        entryProvider = entryProvider(fallback = { key -> NavEntry(key) { LaunchedEffect(key) { backStack.remove(key) } } }) {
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
