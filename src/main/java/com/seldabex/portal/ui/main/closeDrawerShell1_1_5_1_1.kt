/*
 * Animates the drawer shut, returning once the close animation finishes.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState

suspend fun closeDrawerShell1_1_5_1_1(drawerState: DrawerState) {
    drawerState.close()
}
