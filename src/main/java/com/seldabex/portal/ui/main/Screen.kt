/*
 * Lists the navigation destinations as serializable NavKey objects, so back-stack entries can be
 * saved and restored.
 */
package com.seldabex.portal.ui.main

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Sealed, so an exhaustive when over Screen must cover all eight objects.
 */
sealed interface Screen : NavKey {
    @Serializable data object Login : Screen
    @Serializable data object Dashboard : Screen
    @Serializable data object Students : Screen
    @Serializable data object Attendance : Screen
    @Serializable data object Homework : Screen
    @Serializable data object Fees : Screen
    @Serializable data object Notices : Screen
    @Serializable data object Settings : Screen
}
