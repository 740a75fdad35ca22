/*
 * Draws a notice card for the JSON item at the given index, and an index outside the list throws.
 */
package com.seldabex.portal.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

class NoticeItemContent(
    private val items: List<JSONObject>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val card = items[index]
        NoticeCard(card)
    }
}
