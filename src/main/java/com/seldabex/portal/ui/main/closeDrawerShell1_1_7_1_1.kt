/*
 * Animates the drawer closed; callers must launch it in a coroutine.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState

suspend fun closeDrawerShell1_1_7_1_1(drawerState: DrawerState) {
    drawerState.close()
}
