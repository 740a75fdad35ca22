/*
 * Animates the given drawer open, suspending until the animation ends.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState

suspend fun openDrawerShell2_1_1_1_1(drawerState: DrawerState) {
    drawerState.open()
}
