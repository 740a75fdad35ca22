/*
 * Returns the key that the given function computes for the item at an index.
 */
package com.seldabex.portal.ui.screens

import org.json.JSONObject

class HomeworkKeyAt(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
