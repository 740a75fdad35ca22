/*
 * Closes the drawer with animation, resuming the caller once it settles.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState

suspend fun closeDrawerShell1_1_9_1_1(drawerState: DrawerState) {
    drawerState.close()
}
