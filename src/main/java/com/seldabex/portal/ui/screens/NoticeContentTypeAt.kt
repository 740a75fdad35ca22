/*
 * Maps a list index to the content type that the given function computes for the JSON item there.
 */
package com.seldabex.portal.ui.screens

import org.json.JSONObject

class NoticeContentTypeAt(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
