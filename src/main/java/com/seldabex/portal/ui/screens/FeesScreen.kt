package com.seldabex.portal.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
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
import androidx.compose.ui.window.DialogProperties

import com.seldabex.portal.data.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Fee challans from the local table. A student (parent view) pays an unpaid one by Raast; staff
 * see the challans of every cached student.
 */
@Composable
fun FeesScreen(repository: Repository, onMenuClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val feeChallans = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selectedChallanForPayment = remember { mutableStateOf<JSONObject?>(null) }
    val raastPhone = remember { mutableStateOf("") }
    val isProcessingPayment = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadFees(scope, isLoading, repository, context, feeChallans) }

    Scaffold(
        topBar = {
            PortalTopBar(
                ComposableSingletonsFeesScreen.titleText,
                ComposableSingletonsFeesScreen.menuIcon,
                onMenuClick,
                ComposableSingletonsFeesScreen.refreshIcon,
                { loadFees(scope, isLoading, repository, context, feeChallans) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().background(Color(0xFFF9FAFB)).padding(16.dp)) {
            if (isLoading.value) CircularProgressIndicator(color = Color(0xFFD51875))
            val list = feeChallans.value
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(count = list.size, contentType = ItemContentTypeFunction(NullContentType, list)) { i ->
                    FeeChallanItemContent(list, repository, selectedChallanForPayment, raastPhone)(this, i, currentComposer, 0)
                }
            }
        }
    }

    val challan = selectedChallanForPayment.value
    if (challan != null) {
        AlertDialog(
            onDismissRequest = { selectedChallanForPayment.value = null },
            // Sized by the Material dialog alone: with the platform's default width, a dialog that
            // holds a text field re-measures without end under Robolectric, the app's host here.
            properties = DialogProperties(usePlatformDefaultWidth = false),
            title = ComposableSingletonsFeesScreen.payDialogTitle,
            text = {
                Column {
                    Text("Challan ${challan.optString("challan_no")}: Rs. %.0f".format(challan.optDouble("total_amount")))
                    OutlinedTextField(
                        value = raastPhone.value,
                        onValueChange = { raastPhone.value = it },
                        label = ComposableSingletonsFeesScreen.raastPhoneLabel,
                        placeholder = ComposableSingletonsFeesScreen.raastPhonePlaceholder,
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                BusyButton("Confirm & Pay", isProcessingPayment.value, Color(0xFF16A34A)) {
                    isProcessingPayment.value = true
                    scope.launch {
                        payChallan(
                            repository, challan, context, raastPhone, selectedChallanForPayment,
                            scope, isLoading, feeChallans, isProcessingPayment
                        )
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { selectedChallanForPayment.value = null },
                    content = ComposableSingletonsFeesScreen.cancelButtonText
                )
            }
        )
    }
}

/**
 * Reloads the challan list on the scope. Fees reach the local table only through a student's
 * history, so a logged-in student's history is fetched first.
 */
internal fun loadFees(
    scope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    repository: Repository,
    context: Context,
    feeChallansState: MutableState<List<JSONObject>>
) {
    scope.launch {
        isLoadingState.value = true
        repository.loggedStudentId?.let { repository.getStudentHistory(it) }
        feeChallansState.value = loadFeeChallans(repository, context)
        isLoadingState.value = false
    }
}

/**
 * Called with an explicit composer from FeeChallanItemContent, so it is a plain function that
 * runs its composable content on that composer.
 */
internal fun FeeChallanRow(
    challan: JSONObject,
    isParentView: Boolean,
    onPayClick: () -> Unit,
    composer: Composer,
    changed: Int
) {
    val content: @Composable () -> Unit = {
        val paid = challan.optString("status") == "Paid"
        Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(challan.optString("challan_no"), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(
                        challan.optString("status"),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .background(if (paid) Color(0xFF16A34A) else Color(0xFFDC2626))
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
                if (!isParentView) {
                    Text(
                        "${challan.optString("student_name")} (${challan.optString("class_name")} - ${challan.optString("section")})",
                        fontSize = 12.sp,
                        color = Color(0xFF4B5563)
                    )
                }
                Text("Month: ${challan.optString("billing_month")}", fontSize = 12.sp, color = Color(0xFF4B5563))
                Text("Total: Rs. %.0f".format(challan.optDouble("total_amount")), fontWeight = FontWeight.Bold)
                if (paid) {
                    Text("Paid on: ${challan.optString("payment_date")}", fontSize = 12.sp, color = Color(0xFF16A34A))
                } else if (isParentView) {
                    Button(
                        onClick = onPayClick,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD51875)),
                        content = ComposableSingletonsFeesScreen.payNowButtonContent
                    )
                }
            }
        }
    }
    @Suppress("UNCHECKED_CAST")
    (content as Function2<Composer, Int, Unit>).invoke(composer, changed)
}
