/*
 * A key function that ignores its argument and always returns null.
 */
package com.seldabex.portal.ui.screens

object NoticeDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
