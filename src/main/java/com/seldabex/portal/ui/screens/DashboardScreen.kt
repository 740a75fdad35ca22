package com.seldabex.portal.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seldabex.portal.data.Repository

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * School statistics and subject performance, from the server or, when it fails, the local tables.
 */
@Composable
fun DashboardScreen(repository: Repository, onMenuClick: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val load: () -> Unit = {
        isLoading.value = true
        scope.launch {
            data.value = repository.getDashboardStats()
            isLoading.value = false
        }
    }
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = {
            PortalTopBar(
                ComposableSingletonsDashboardScreenKt.titleText,
                ComposableSingletonsDashboardScreenKt.menuIcon,
                onMenuClick,
                ComposableSingletonsDashboardScreenKt.refreshIcon,
                load
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(Color(0xFFF9FAFB))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val res = data.value
            if (isLoading.value) {
                CircularProgressIndicator(color = Color(0xFFD51875))
            } else if (res == null || res.optString("status") != "success") {
                Text(res?.optString("message") ?: "", color = Color.Red)
            } else {
                val stats = res.optJSONObject("stats") ?: JSONObject()
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    StatCard("Total Students", stats.optInt("total_students").toString(), Color(0xFF6366F1), Modifier.weight(1f))
                    StatCard("Attendance Rate", "${stats.optInt("attendance_rate")}%", Color(0xFF16A34A), Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    StatCard("Fees Collected", "Rs. %.0f".format(stats.optDouble("collected_fees", 0.0)), Color(0xFFD51875), Modifier.weight(1f))
                    StatCard("Fees Pending", "Rs. %.0f".format(stats.optDouble("pending_fees", 0.0)), Color(0xFFEA580C), Modifier.weight(1f))
                }
                Text("Subject Performance", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                for (s in res.optJSONArray("subject_stats").objects()) {
                    val pct = s.optDouble("avg_pct", 0.0)
                    Text("${s.optString("subject")}: %.1f%%".format(pct), color = Color(0xFF4B5563))
                    LinearProgressIndicator(
                        progress = { (pct / 100).toFloat() },
                        color = Color(0xFF6366F1),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

@Composable
private fun StatCard(label: String, value: String, color: Color, modifier: Modifier) {
    Card(modifier = modifier, colors = CardDefaults.cardColors(containerColor = color)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
