/*
 * Shows a searchable student list and a detail dialog for the tapped student. The search field
 * writes searchQuery. Because the loading effect is keyed on that value, each change reruns the
 * query against the Repository and replaces the list, and the refresh icon reruns the same load.
 * Each row receives the three dialog states, selectedStudent, isLoadingHistory and
 * studentHistoryData. The dialog reads them: it appears while a student is selected, shows a
 * spinner while history loads, and then shows StudentHistory's attendance, grades, fees and
 * document sections. Closing it clears both the selection and the loaded history.
 */
package com.seldabex.portal.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
 * Searchable list of approved students; tapping one shows their details and history.
 */
@Composable
fun StudentDirectoryScreen(repository: Repository, onMenuClick: () -> Unit) {
    val context = LocalContext.current
    // Used by the refresh icon and handed to the rows; coroutines launched from it are cancelled
    // only when the screen leaves composition, not by a change of query.
    val scope = rememberCoroutineScope()
    val searchQuery = remember { mutableStateOf("") }
    val students = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // Non-null while the dialog is open; the dialog's close handler sets it back to null.
    val selectedStudent = remember { mutableStateOf<JSONObject?>(null) }
    val isLoadingHistory = remember { mutableStateOf(false) }
    // Held apart from the selection so the dialog can show the student's basic fields while the
    // history is still loading.
    val studentHistoryData = remember { mutableStateOf<JSONObject?>(null) }
    // Run inside the effect keyed on the query, so a newer query cancels an older load.
    val load: suspend () -> Unit = {
        isLoading.value = true
        val res = repository.getStudents(searchQuery = searchQuery.value)
        students.value = res.optJSONArray("students").objects()
        isLoading.value = false
    }
    // Runs on first composition and on each change of the query; typing two letters starts two
    // loads, the first cancelled when the second begins, so the list ends up matching the latest
    // text.
    LaunchedEffect(searchQuery.value) { load() }

    Scaffold(
        topBar = {
            PortalTopBar(
                ComposableSingletonsStudentDirectoryScreenKt.titleText,
                ComposableSingletonsStudentDirectoryScreenKt.menuIcon,
                onMenuClick,
                ComposableSingletonsStudentDirectoryScreenKt.refreshIcon,
                { scope.launch { load() } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().background(Color(0xFFF9FAFB)).padding(16.dp)) {
            // Each edit writes searchQuery, which rekeys the effect above and starts a fresh
            // search.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                placeholder = ComposableSingletonsStudentDirectoryScreenKt.searchPlaceholder,
                leadingIcon = ComposableSingletonsStudentDirectoryScreenKt.searchIcon,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Shown above the list while a load runs; the previous results stay underneath until
            // the new list arrives.
            if (isLoading.value) CircularProgressIndicator(color = Color(0xFFD51875), modifier = Modifier.padding(16.dp))
            // Read once into a local so the item count and the content for each index work from
            // the same list in this pass.
            val list = students.value
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 12.dp)) {
                items(count = list.size, contentType = StudentContentTypeAt(StudentDefaultKey, list)) { i ->
                    StudentItemContent(list, scope, repository, context, selectedStudent, isLoadingHistory, studentHistoryData).invoke(this, i)
                }
            }
        }
    }

    val student = selectedStudent.value
    if (student != null) {
        // Clearing the history together with the selection stops one student's history from
        // showing when the next student's dialog opens.
        val close = {
            selectedStudent.value = null
            studentHistoryData.value = null
        }
        // The close button and a dismissal outside the dialog both use the same close handler.
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close, content = ComposableSingletonsStudentDirectoryScreenKt.closeButtonText) },
            title = { Text(student.optString("full_name"), fontWeight = FontWeight.Bold) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // These lines come from the selected row's own object, so they show at once,
                    // before any history arrives.
                    Text("Roll No: ${student.optString("roll_no")}  |  GR No: ${student.optString("gr_no")}")
                    Text("Class: ${student.optString("class_name")} - ${student.optString("section")}")
                    Text("Father: ${student.optString("father_name")}")
                    val history = studentHistoryData.value
                    // The spinner takes precedence: while isLoadingHistory is true, history
                    // already held is not shown; with neither loading nor data, nothing follows
                    // the basic lines.
                    if (isLoadingHistory.value) {
                        CircularProgressIndicator(color = Color(0xFFD51875))
                    } else if (history != null) {
                        StudentHistory(history)
                    }
                }
            }
        )
    }
}

@Composable
private fun StudentHistory(history: JSONObject) {
    // A missing attendance object becomes an empty one, so each count prints as 0 through optInt's
    // default.
    val att = history.optJSONObject("attendance") ?: JSONObject()
    HistoryHeading("Attendance")
    Text("Presents: ${att.optInt("presents")}  Absents: ${att.optInt("absents")}  Leaves: ${att.optInt("leaves")}")
    HistoryHeading("Grades")
    // objects() turns a missing grades array into an empty list, so the heading then stands alone;
    // %.0f rounds the marks to whole numbers, e.g. 45.0 of 50.0 with remarks "Good" prints "Math
    // (Mid): 45/50 Good".
    for (g in history.optJSONArray("grades").objects()) {
        Text("${g.optString("subject")} (${g.optString("exam_type")}): %.0f/%.0f %s".format(
            g.optDouble("marks_obtained"), g.optDouble("max_marks"), g.optString("remarks")
        ))
    }
    HistoryHeading("Fees")
    // Same pattern for fees, e.g. challan CH-1 for billing_month "Month" with total_amount 5000.0
    // and status Paid prints "CH-1 Month: Rs. 5000 Paid".
    for (f in history.optJSONArray("fees").objects()) {
        Text("${f.optString("challan_no")} ${f.optString("billing_month")}: Rs. %.0f %s".format(
            f.optDouble("total_amount"), f.optString("status")
        ))
    }
    HistoryHeading("Documents")
    val docs = history.optJSONObject("documents") ?: JSONObject()
    // Checks four fixed document keys in this order; a key whose value is missing or empty shows
    // "missing" and any other value shows "on file", so an empty documents object lists all four
    // as missing.
    for ((key, label) in listOf("b_form" to "B-Form", "father_cnic" to "Father CNIC", "leaving_certificate" to "Leaving Certificate", "photo" to "Photo")) {
        Text("$label: " + if (docs.optString(key).isNotEmpty()) "on file" else "missing")
    }
}

@Composable
private fun HistoryHeading(text: String) {
    // The top padding separates each section from the lines of the one before.
    Text(text, fontWeight = FontWeight.Bold, color = Color(0xFFD51875), modifier = Modifier.padding(top = 8.dp))
}

/**
 * The whole card is the click target; what a tap does is left to onClick.
 */
@Composable
fun StudentItemRow(student: JSONObject, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(student.optString("full_name"), fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text("Roll No: ${student.optString("roll_no")}  |  GR No: ${student.optString("gr_no")}", fontSize = 12.sp, color = Color(0xFF4B5563))
            Text("Class: ${student.optString("class_name")} - ${student.optString("section")}  |  Father: ${student.optString("father_name")}", fontSize = 12.sp, color = Color(0xFF4B5563))
        }
    }
}
