/*
 * Shows either a login screen or a drawer-based app shell, and inside the shell swaps the body
 * screen according to a locally held destination. MainScreen makes one Repository, seeds a
 * remembered login flag from it and picks LoginScreen or MainDrawerShell from that flag. The shell
 * keeps the current Screen in state, renders a modal side drawer whose items write that state and
 * close the drawer, and matches on it to pick the body. Every body screen gets the same Repository
 * and an onMenuClick that opens the drawer, and no back stack is kept here. Logging out from the
 * drawer clears the repository first and then flips the flag back, which returns to LoginScreen.
 */
package com.seldabex.portal.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey

import com.seldabex.portal.data.Repository
import com.seldabex.portal.ui.screens.AttendanceScreen
import com.seldabex.portal.ui.screens.DashboardScreen
import com.seldabex.portal.ui.screens.FeesScreen
import com.seldabex.portal.ui.screens.HomeworkScreen
import com.seldabex.portal.ui.screens.LoginScreen
import com.seldabex.portal.ui.screens.NoticesScreen
import com.seldabex.portal.ui.screens.SettingsScreen
import com.seldabex.portal.ui.screens.StudentDirectoryScreen

import kotlinx.coroutines.launch

/**
 * Root main shell host orchestrating authentication flow and routing dashboard contents.
 */
@Composable
fun MainScreen(
    onItemClick: (NavKey) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember has no keys, so the Repository is built once and lives as long as MainScreen stays
    // in composition; every child screen receives this same instance, so anything it holds
    // survives switching destinations.
    val repository = remember { Repository(context) }
    // The flag is read from the repository only on first composition; after that only the
    // onLoginSuccess and onLogout callbacks below change it.
    val isLoggedIn = remember { mutableStateOf(repository.isLoggedIn) }

    if (!isLoggedIn.value) {
        // The callback only sets the flag; the resulting recomposition takes the else branch and
        // shows the shell.
        LoginScreen(repository = repository, onLoginSuccess = { isLoggedIn.value = true })
    } else {
        // When the flag turns false, MainDrawerShell leaves composition and its remembered drawer
        // and destination state is discarded, so a later login starts again at Dashboard with the
        // drawer closed.
        MainDrawerShell(repository = repository, onLogout = { isLoggedIn.value = false })
    }
}

/**
 * The navigation shell containing side menu and body container.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainDrawerShell(
    repository: Repository,
    onLogout: () -> Unit
) {
    // open() and close() on the drawer state are suspend functions, which is why every call below
    // goes through scope.launch.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Each drawer item writes this value and the when at the bottom reads it, so changing it both
    // highlights the item and swaps the body.
    val currentScreen = remember { mutableStateOf<Screen>(Screen.Dashboard) }

    // Exact, case-sensitive string comparison recomputed on each recomposition, so a role of
    // "Admin" would not count; it only decides whether the two staff items are shown, and the
    // body's when does not check it.
    val isStaff = repository.loggedUserRole == "admin" || repository.loggedUserRole == "teacher"

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.width(300.dp),
                drawerContainerColor = Color.White
            ) {
                // App Brand & Branding Box
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(Color(0xFFD51875), Color(0xFF6366F1))
                            )
                        )
                        .padding(24.dp)
                ) {
                    Column {
                        Card(
                            modifier = Modifier.size(50.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = Color.White.copy(alpha = 0.25f)
                            )
                        ) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = "S",
                                    color = Color.White,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        // Falls back to the fixed label when the full name is an empty string.
                        Text(
                            text = repository.loggedUserFullname.ifEmpty { "User Account" },
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // For username "u1" and role "teacher" this shows "u1 (TEACHER)".
                        Text(
                            text = "${repository.loggedUsername} (${repository.loggedUserRole.uppercase()})",
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 12.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Standard Nav Items
                NavigationDrawerItem(
                    label = "Dashboard",
                    icon = Icons.Default.Dashboard,
                    selected = currentScreen.value == Screen.Dashboard,
                    onClick = {
                        currentScreen.value = Screen.Dashboard
                        scope.launch { drawerState.close() }
                    }
                )

                // Any other role, including an empty one, gets no Students or Attendance item, so
                // those destinations cannot be picked from this drawer.
                if (isStaff) {
                    NavigationDrawerItem(
                        label = "Students Directory",
                        icon = Icons.Default.Group,
                        selected = currentScreen.value == Screen.Students,
                        onClick = {
                            currentScreen.value = Screen.Students
                            scope.launch { drawerState.close() }
                        }
                    )
                    NavigationDrawerItem(
                        label = "Attendance Register",
                        icon = Icons.Default.CheckCircle,
                        selected = currentScreen.value == Screen.Attendance,
                        onClick = {
                            currentScreen.value = Screen.Attendance
                            scope.launch { drawerState.close() }
                        }
                    )
                }

                // These calls resolve to the NavigationDrawerItem defined at the end of this file,
                // because the Material 3 composable of that name is not imported.
                NavigationDrawerItem(
                    label = "Fee Challans",
                    icon = Icons.Default.Payments,
                    selected = currentScreen.value == Screen.Fees,
                    onClick = {
                        currentScreen.value = Screen.Fees
                        scope.launch { drawerState.close() }
                    }
                )

                NavigationDrawerItem(
                    label = "Homework Diary",
                    icon = Icons.Default.Book,
                    selected = currentScreen.value == Screen.Homework,
                    onClick = {
                        currentScreen.value = Screen.Homework
                        scope.launch { drawerState.close() }
                    }
                )

                NavigationDrawerItem(
                    label = "School Notices",
                    icon = Icons.Default.Campaign,
                    selected = currentScreen.value == Screen.Notices,
                    onClick = {
                        currentScreen.value = Screen.Notices
                        scope.launch { drawerState.close() }
                    }
                )

                NavigationDrawerItem(
                    label = "Settings",
                    icon = Icons.Default.Settings,
                    selected = currentScreen.value == Screen.Settings,
                    onClick = {
                        currentScreen.value = Screen.Settings
                        scope.launch { drawerState.close() }
                    }
                )

                // Inside the sheet's column, a weight of 1 takes all leftover height, pushing the
                // Divider and Log Out item to the bottom of the drawer.
                Spacer(modifier = Modifier.weight(1f))
                Divider()

                // selected is always false because this item runs an action instead of choosing a
                // destination; repository.logout() runs before onLogout so the repository is
                // cleared before the flag flip removes this shell from composition.
                NavigationDrawerItem(
                    label = "Log Out",
                    icon = Icons.Default.ExitToApp,
                    selected = false,
                    onClick = {
                        repository.logout()
                        onLogout()
                        scope.launch { drawerState.close() }
                    }
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Every branch passes the shared repository and a lambda that opens the drawer; the
            // else branch renders Dashboard for any Screen value not listed. Settings also
            // receives onLogout as passed into this shell, not the drawer's wrapper that calls
            // repository.logout().
            when (currentScreen.value) {
                is Screen.Dashboard -> DashboardScreen(repository = repository, onMenuClick = { scope.launch { drawerState.open() } })
                is Screen.Students -> StudentDirectoryScreen(repository = repository, onMenuClick = { scope.launch { drawerState.open() } })
                is Screen.Attendance -> AttendanceScreen(repository = repository, onMenuClick = { scope.launch { drawerState.open() } })
                is Screen.Fees -> FeesScreen(repository = repository, onMenuClick = { scope.launch { drawerState.open() } })
                is Screen.Notices -> NoticesScreen(repository = repository, onMenuClick = { scope.launch { drawerState.open() } })
                is Screen.Homework -> HomeworkScreen(repository = repository, onMenuClick = { scope.launch { drawerState.open() } })
                is Screen.Settings -> SettingsScreen(
                    repository = repository,
                    onMenuClick = { scope.launch { drawerState.open() } },
                    onLogout = onLogout
                )
                else -> DashboardScreen(repository = repository, onMenuClick = { scope.launch { drawerState.open() } })
            }
        }
    }
}

/**
 * Helper item composable rendering styled navigation drawer destinations.
 */
@Composable
fun NavigationDrawerItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Selection drives background, tint and weight together; a selected item uses the first header
    // gradient color, as a faint 8% alpha fill behind the row and at full strength for the icon
    // and text.
    val bg = if (selected) Color(0xFFD51875).copy(alpha = 0.08f) else Color.Transparent
    val contentTint = if (selected) Color(0xFFD51875) else Color(0xFF4B5563)
    val fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium

    // Modifier order matters: the first padding makes a margin outside the highlight, background
    // fills the rounded shape inside it, clickable covers that same inset area, and the second
    // padding spaces the icon and text within it. Moving background before the first padding would
    // stretch the highlight to the sheet edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .background(bg, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label Text beside it carries the item's
        // meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = contentTint
        )
        Spacer(modifier = Modifier.width(16.dp))
        Text(
            text = label,
            color = contentTint,
            fontSize = 14.sp,
            fontWeight = fontWeight
        )
    }
}
