package com.seldabex.portal.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The accent top bar every content screen shares: its title slot, a menu icon that opens the
 * drawer and, where the screen reloads, a refresh icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PortalTopBar(
    title: @Composable () -> Unit,
    menuIcon: @Composable () -> Unit,
    onMenuClick: () -> Unit,
    refreshIcon: (@Composable () -> Unit)? = null,
    onRefresh: () -> Unit = {}
) {
    TopAppBar(
        title = title,
        navigationIcon = { IconButton(onClick = onMenuClick, content = menuIcon) },
        actions = { if (refreshIcon != null) IconButton(onClick = onRefresh, content = refreshIcon) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFD51875))
    )
}
