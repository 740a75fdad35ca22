/*
 * Renders one row of a lazy fee challan list by looking up the challan at the given index in items
 * and drawing it with FeeChallanRow. A remembered pay-click lambda writes the chosen challan into
 * selectedChallanForPaymentState and a phone number into raastPhoneState, two states shared with
 * the rest of the screen. The body is skipped when the change flags show that neither argument
 * changed.
 */
package com.seldabex.portal.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.seldabex.portal.data.Repository

import org.json.JSONObject

internal class FeeChallanItemContent(
    private val items: List<JSONObject>,
    private val repository: Repository,
    private val selectedChallanForPaymentState: MutableState<JSONObject?>,
    private val raastPhoneState: MutableState<String>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("ParameterName")
    override fun invoke(
        it: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        @Suppress("NAME_SHADOWING")
        var changed = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Both bits clear means the caller left the state of it unknown, so the composer is asked;
        // 0b0100 marks it changed and 0b0010 marks it the same.
        if (changed and 0b0110 == 0) {
            changed = changed or if (composer.changed(it)) {
                0b0100
            } else {
                0b0010
            }
        }
        // The same check for index uses bits 4 and 5; for example, an unchanged index adds
        // 0b00010000.
        if (changed and 0b00110000 == 0) {
            changed = changed or if (composer.changed(index)) {
                0b00100000
            } else {
                0b00010000
            }
        }
        // The body is skipped only when it and index are both marked the same, bit 7 is set and
        // bit 0 is clear; any other mix of flags runs the body.
        if (composer.shouldExecute(changed and 0b10010011 != 0b10010010, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val challan = items[index]
            composer.startReplaceGroup(-154270367)
            sourceInformation(composer, "CN(challan)*157@7773L197,154@7586L410:FeesScreen.kt#7hjmi3")
            // This is computed from the role string on every run and is not remembered.
            val isParentView = repository.loggedUserRole == "student"
            sourceInformationMarkerStart(composer, 1657597293, "CC(remember):FeesScreen.kt#9igjgp")
            // Recreate the click handler only when the challan or repository changes
            val invalid = composer.changedInstance(challan) or composer.changedInstance(repository)
            var rememberedOnPayClick = composer.rememberedValue()
            // Composer.Empty means no lambda is stored in this slot yet, so the first run builds
            // one as well.
            if (invalid || rememberedOnPayClick === Composer.Empty) {
                // When the logged-in phone is empty, a fixed default number is written instead.
                rememberedOnPayClick = {
                    selectedChallanForPaymentState.value = challan
                    val loggedUserPhone = repository.loggedUserPhone
                    raastPhoneState.value = if (loggedUserPhone.isEmpty()) {
                        "03000000000"
                    } else {
                        loggedUserPhone
                    }
                }
                composer.updateRememberedValue(rememberedOnPayClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onPayClick = rememberedOnPayClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            FeeChallanRow(
                challan = challan,
                isParentView = isParentView,
                onPayClick = onPayClick,
                composer,
                0
            )
            // This closes the group opened by startReplaceGroup, and the two calls must pair up
            // whenever the body runs.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
