/*
 * Suspends until the given drawer finishes animating to its closed state.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState

suspend fun closeDrawerShell1_1_8_1_1(drawerState: DrawerState) {
    drawerState.close()
}
