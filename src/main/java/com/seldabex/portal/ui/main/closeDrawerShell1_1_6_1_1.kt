/*
 * Closes the passed drawer, suspending until its animation completes.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState

suspend fun closeDrawerShell1_1_6_1_1(drawerState: DrawerState) {
    drawerState.close()
}
