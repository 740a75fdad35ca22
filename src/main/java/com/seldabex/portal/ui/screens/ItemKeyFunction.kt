/*
 * Maps a list index to the key of items[index]; an out-of-range index throws.
 */
package com.seldabex.portal.ui.screens

import org.json.JSONObject

internal class ItemKeyFunction(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
