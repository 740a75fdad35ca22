package com.seldabex.portal.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.seldabex.portal.data.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class StudentItemContent(
    private val items: List<JSONObject>,
    private val coroutineScope: CoroutineScope,
    private val repository: Repository,
    private val context: Context,
    private val selectedStudent: MutableState<JSONObject?>,
    private val isLoadingHistory: MutableState<Boolean>,
    private val studentHistoryData: MutableState<JSONObject?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val student = items[index]
        // The handler is rebuilt only when one of these four keys changes.
        val onClick: () -> Unit = remember(student, coroutineScope, repository, context) {
            {
                selectedStudent.value = student
                // Cleared in finally, so loading ends on success, failure or exception, unless
                // another student was picked meanwhile; only its own answer ends that load.
                isLoadingHistory.value = true
                coroutineScope.launch {
                    try {
                        // A missing "id" throws JSONException, which is caught and shown as a
                        // toast.
                        val res = repository.getStudentHistory(student.getInt("id"))
                        // A non-success response, or one for a student no longer selected, leaves
                        // the previous history data in place.
                        if (res.optString("status") == "success" && selectedStudent.value === student) studentHistoryData.value = res
                    } catch (e: Exception) {
                        Toast.makeText(context, "History load error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    } finally {
                        if (selectedStudent.value === student) isLoadingHistory.value = false
                    }
                }
            }
        }
        StudentItemRow(student, onClick)
    }
}
