/*
 * Suspends the caller while the drawer animates to its open state.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState

suspend fun openDrawerShell2_1_3_1_1(drawerState: DrawerState) {
    drawerState.open()
}
