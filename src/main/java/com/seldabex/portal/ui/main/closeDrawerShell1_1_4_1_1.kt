/*
 * Suspends the caller while the drawer animates to its closed state.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState

suspend fun closeDrawerShell1_1_4_1_1(drawerState: DrawerState) {
    drawerState.close()
}
