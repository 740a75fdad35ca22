/*
 * Returns a suspend block that opens the given drawer once launched.
 */
package com.seldabex.portal.ui.main

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal fun openDrawerBlock8(drawerState: DrawerState): suspend CoroutineScope.() -> Unit = { drawerState.open() }
