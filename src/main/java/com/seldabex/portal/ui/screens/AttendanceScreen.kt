package com.seldabex.portal.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seldabex.portal.data.Repository

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Today's register for one class and section: P / A / L per student, saved to the server.
 */
@Composable
fun AttendanceScreen(repository: Repository, onMenuClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val className = remember { mutableStateOf("") }
    val section = remember { mutableStateOf("") }
    val students = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val marks = remember { mutableStateMapOf<Int, String>() }
    val isLoading = remember { mutableStateOf(false) }
    val load: () -> Unit = {
        isLoading.value = true
        scope.launch {
            val res = repository.getAttendanceRegister(className.value, section.value)
            if (res.optString("status") != "success") {
                Toast.makeText(context, res.optString("message"), Toast.LENGTH_SHORT).show()
            }
            val today = res.optJSONObject("today_records") ?: JSONObject()
            students.value = res.optJSONArray("students").objects()
            marks.clear()
            students.value.forEach { s ->
                val id = s.optInt("id")
                marks[id] = today.optString(id.toString()).ifEmpty { "Present" }
            }
            isLoading.value = false
        }
    }

    Scaffold(
        topBar = {
            PortalTopBar(
                ComposableSingletonsAttendanceScreenKt.titleText,
                ComposableSingletonsAttendanceScreenKt.menuIcon,
                onMenuClick,
                ComposableSingletonsAttendanceScreenKt.refreshIcon,
                load
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().background(Color(0xFFF9FAFB)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(className.value, { className.value = it }, label = { Text("Class") }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(section.value, { section.value = it }, label = { Text("Section") }, singleLine = true, modifier = Modifier.weight(1f))
                Button(onClick = load, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6366F1))) { Text("Load") }
            }
            if (isLoading.value) CircularProgressIndicator(color = Color(0xFFD51875))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
                items(students.value) { s ->
                    val id = s.optInt("id")
                    Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(s.optString("full_name"), fontWeight = FontWeight.Bold)
                                Text("Roll No: ${s.optString("roll_no")}", fontSize = 12.sp, color = Color(0xFF4B5563))
                            }
                            MarkButton(marks[id] == "Present", Color(0xFF16A34A), ComposableSingletonsAttendanceScreenKt.labelP) { marks[id] = "Present" }
                            MarkButton(marks[id] == "Absent", Color(0xFFDC2626), ComposableSingletonsAttendanceScreenKt.labelA) { marks[id] = "Absent" }
                            MarkButton(marks[id] == "Leave", Color(0xFFD97706), ComposableSingletonsAttendanceScreenKt.labelL) { marks[id] = "Leave" }
                        }
                    }
                }
            }
            if (students.value.isNotEmpty()) {
                Button(
                    onClick = {
                        val records = students.value.map { s ->
                            val id = s.optInt("id")
                            mapOf("student_id" to id.toString(), "status" to (marks[id] ?: "Present"))
                        }
                        scope.launch {
                            val res = repository.saveAttendance(records)
                            Toast.makeText(context, res.optString("message"), Toast.LENGTH_SHORT).show()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD51875)),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Save Attendance", fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/**
 * The chosen mark is filled with its colour; the others stay light grey with dark text.
 */
@Composable
private fun MarkButton(selected: Boolean, color: Color, label: @Composable RowScope.() -> Unit, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) color else Color(0xFFE5E7EB),
            contentColor = if (selected) Color.White else Color(0xFF374151)
        ),
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier.padding(start = 4.dp).size(36.dp),
        content = label
    )
}
