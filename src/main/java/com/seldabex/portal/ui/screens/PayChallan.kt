/*
 * Settles one challan through the repository, using the phone in raastPhoneState as the Raast id,
 * reports the outcome in a toast and reloads the fee list on success.
 */
package com.seldabex.portal.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.seldabex.portal.data.Repository

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal suspend fun payChallan(
    repository: Repository,
    challan: JSONObject,
    context: Context,
    raastPhoneState: MutableState<String>,
    selectedChallanForPaymentState: MutableState<JSONObject?>,
    coroutineScope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    feeChallansState: MutableState<List<JSONObject>>,
    isProcessingPaymentState: MutableState<Boolean>
) {
    try {
        // A missing id throws, and the exception lands in the catch below.
        val feeId = challan.getInt("id")
        val raastId = raastPhoneState.value
        val response = repository.payChallanInstant(feeId, raastId)
        val status = response.optString("status")

        // optString yields an empty string when status is absent, so that case counts as a
        // decline.
        if (status == "success") {
            Toast.makeText(context, "Payment Settled Successfully!", Toast.LENGTH_LONG).show()
            selectedChallanForPaymentState.value = null
            loadFees(coroutineScope, isLoadingState, repository, context, feeChallansState)
        } else {
            Toast.makeText(context, response.optString("message", "Payment Declined"), Toast.LENGTH_SHORT).show()
        }
    } catch (ex: Exception) {
        Toast.makeText(context, "Error: ${ex.localizedMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        // This runs on every path, whether success, decline or exception, so the processing flag
        // is always cleared.
        isProcessingPaymentState.value = false
    }
}
