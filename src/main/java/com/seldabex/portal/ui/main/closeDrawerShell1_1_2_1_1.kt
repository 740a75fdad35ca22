/*
 * Animates the given drawer closed, suspending until the animation ends.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState

suspend fun closeDrawerShell1_1_2_1_1(drawerState: DrawerState) {
    drawerState.close()
}
