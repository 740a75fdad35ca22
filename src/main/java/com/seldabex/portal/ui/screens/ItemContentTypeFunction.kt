/*
 * Maps a list index to the content type of the item at that index in items.
 */
package com.seldabex.portal.ui.screens

import org.json.JSONObject

internal class ItemContentTypeFunction(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
