/*
 * Closes the drawer with animation; must be called from a coroutine.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState

suspend fun closeDrawerShell1_1_3_1_1(drawerState: DrawerState) {
    drawerState.close()
}
