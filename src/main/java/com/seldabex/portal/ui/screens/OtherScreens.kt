/*
 * Renders the notices list, the homework list and the settings screen. NoticesScreen and
 * HomeworkScreen each pass JsonListScreen a fetch call and the JSON key of their array, along with
 * a row builder that receives the list back. JsonListScreen owns the loading, error and item
 * state. It runs the fetch once on entry and again on each refresh tap. NoticeCard and
 * HomeworkCard each lay out one object and read every field with optString, so a missing field
 * prints as empty text. SettingsScreen reads the logged-in account straight from the Repository
 * and offers a cache reset and a logout.
 */
package com.seldabex.portal.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
 * The notices the server gives this user's role.
 */
@Composable
fun NoticesScreen(repository: Repository, onMenuClick: () -> Unit) {
    // The trailing lambda runs in the LazyColumn's scope, so items() here adds one lazy row per
    // notice and runs again whenever JsonListScreen's list state changes.
    JsonListScreen(
        ComposableSingletonsOtherScreens.schoolNoticesTitle,
        ComposableSingletonsOtherScreens.menuIconNotices,
        ComposableSingletonsOtherScreens.refreshIconNotices,
        onMenuClick,
        "notices",
        { repository.getNotices() }
    ) { list ->
        items(count = list.size, contentType = NoticeContentTypeAt(NoticeDefaultKey, list)) { i ->
            NoticeItemContent(list).invoke(this, i)
        }
    }
}

/**
 * The homework diary; the server limits a student to their own class and section.
 */
@Composable
fun HomeworkScreen(repository: Repository, onMenuClick: () -> Unit) {
    // Same shape as NoticesScreen; only the title, the icons, the "homework" key and the fetch
    // call differ, so a change to loading or error handling belongs in JsonListScreen.
    JsonListScreen(
        ComposableSingletonsOtherScreens.homeworkDiaryTitle,
        ComposableSingletonsOtherScreens.menuIconHomework,
        ComposableSingletonsOtherScreens.refreshIconHomework,
        onMenuClick,
        "homework",
        { repository.getHomework() }
    ) { list ->
        items(count = list.size, contentType = HomeworkContentTypeAt(HomeworkDefaultKey, list)) { i ->
            HomeworkItemContent(list).invoke(this, i)
        }
    }
}

/**
 * A top bar and a list of the JSON objects under [key] in what [fetch] answers, reloaded by the
 * refresh icon; a failed fetch shows its message.
 */
@Composable
private fun JsonListScreen(
    title: @Composable () -> Unit,
    menuIcon: @Composable () -> Unit,
    refreshIcon: @Composable () -> Unit,
    onMenuClick: () -> Unit,
    key: String,
    fetch: suspend () -> JSONObject,
    rows: LazyListScope.(List<JSONObject>) -> Unit
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // fetch still running then never writes its result.
    val scope = rememberCoroutineScope()
    // remember keeps these three states across recompositions; they start empty again only when
    // the screen is composed afresh.
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // load is a plain callback so the top bar's refresh icon can call it directly; it sets
    // isLoading before launching so the spinner shows at once.
    val load: () -> Unit = {
        isLoading.value = true
        scope.launch {
            val res = fetch()
            // Any status other than "success" shows the answer's message, e.g.
            // {"status":"error","message":"Denied"} sets error to Denied, and a success clears an
            // earlier error; a missing message gives empty text, which hides the error line.
            error.value = if (res.optString("status") == "success") "" else res.optString("message")
            // Set whatever the status: an answer without the array gives an empty list through
            // objects(), so a failed fetch also clears the rows shown before.
            items.value = res.optJSONArray(key).objects()
            // Cleared only here, after the answer arrives, so the spinner stays up for the whole
            // fetch.
            isLoading.value = false
        }
    }
    // Keyed on Unit, the effect runs once when the screen first composes; later loads come only
    // from the refresh icon.
    LaunchedEffect(Unit) { load() }

    // PortalTopBar receives load as onRefresh and shows the refresh icon because refreshIcon is
    // non-null here.
    Scaffold(topBar = { PortalTopBar(title, menuIcon, onMenuClick, refreshIcon, load) }) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().background(Color(0xFFF9FAFB)).padding(16.dp)) {
            // Spinner and error sit above the list and can show together with it, since the old
            // rows and the old error stay until the next answer replaces them.
            if (isLoading.value) CircularProgressIndicator(color = Color(0xFFD51875))
            if (error.value.isNotEmpty()) Text(error.value, color = Color.Red)
            // Reading items.value here makes the LazyColumn recompose with the new rows when a
            // load finishes.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) { rows(items.value) }
        }
    }
}

/**
 * One notice as a white full-width card: bold title, content, then a footer joining created_at
 * with target_role in upper case, e.g. target_role "parent" prints "For: PARENT".
 */
@Composable
fun NoticeCard(notice: JSONObject) {
    Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(notice.optString("title"), fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text(notice.optString("content"), color = Color(0xFF374151))
            Text(
                "${notice.optString("created_at")}  |  For: ${notice.optString("target_role").uppercase()}",
                fontSize = 11.sp,
                color = Color(0xFF6366F1)
            )
        }
    }
}

/**
 * One homework entry as a card: subject above the bold title, then description and a footer;
 * class_name "Class 1" with section "A" gives "Class: Class 1 - A" before the due date, the exact
 * text ListScreensTest looks for.
 */
@Composable
fun HomeworkCard(homework: JSONObject) {
    Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(homework.optString("subject"), color = Color(0xFFD51875), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(homework.optString("title"), fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text(homework.optString("description"), color = Color(0xFF374151))
            Text(
                "Class: ${homework.optString("class_name")} - ${homework.optString("section")}  |  Due: ${homework.optString("due_date")}",
                fontSize = 11.sp,
                color = Color(0xFF6366F1)
            )
        }
    }
}

/**
 * The logged account, the server setting, clearing the local cache and logging out.
 */
@Composable
fun SettingsScreen(repository: Repository, onMenuClick: () -> Unit, onLogout: () -> Unit) {
    // Captured during composition because the Toast in the click handler runs outside it.
    val context = LocalContext.current
    // No refresh icon is passed, so PortalTopBar shows only the title and menu icon.
    Scaffold(
        topBar = {
            PortalTopBar(ComposableSingletonsOtherScreens.settingsTitle, ComposableSingletonsOtherScreens.menuIconSettings, onMenuClick)
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().background(Color(0xFFF9FAFB)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // These values are read from the Repository when the screen composes; a role
                    // of "student" prints as "Role: STUDENT".
                    Text(repository.loggedUserFullname, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text("Username: ${repository.loggedUsername}", color = Color(0xFF4B5563))
                    Text("Role: ${repository.loggedUserRole.uppercase()}", color = Color(0xFF4B5563))
                    Text("Phone: ${repository.loggedUserPhone}", color = Color(0xFF4B5563))
                }
            }
            Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    ComposableSingletonsOtherScreens.serverUrlLabel()
                    ComposableSingletonsOtherScreens.serverUrlValue()
                }
            }
            // The toast follows resetLocalDatabase in the same handler, so it appears only after
            // that call has returned.
            Button(
                onClick = {
                    repository.resetLocalDatabase()
                    Toast.makeText(context, "Local cache cleared and database restored", Toast.LENGTH_SHORT).show()
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6366F1)),
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsOtherScreens.clearCacheButtonContent
            )
            // repository.logout() runs before onLogout, so whatever the caller does next finds the
            // repository already logged out; LoginJobsTest checks that isLoggedIn is false and
            // NetworkClient.sessionId is null after this button.
            Button(
                onClick = {
                    repository.logout()
                    onLogout()
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626)),
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsOtherScreens.logOutButtonContent
            )
        }
    }
}
