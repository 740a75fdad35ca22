package com.seldabex.portal.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONArray
import org.json.JSONObject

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

/**
 * A button that is disabled and shows a spinner in place of its label while [busy].
 */
@Composable
internal fun BusyButton(label: String, busy: Boolean, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !busy,
        colors = ButtonDefaults.buttonColors(containerColor = color),
        modifier = modifier
    ) {
        if (busy) {
            CircularProgressIndicator(color = Color.White, modifier = Modifier.size(20.dp))
        } else {
            Text(label, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The objects of a JSON array from a server or local answer; a missing array gives none.
 */
internal fun JSONArray?.objects(): List<JSONObject> = List(this?.length() ?: 0) { this!!.getJSONObject(it) }
