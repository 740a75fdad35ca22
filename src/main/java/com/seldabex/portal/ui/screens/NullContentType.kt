package com.seldabex.portal.ui.screens

/**
 * Gives every item the same null content type, so all items count as one type.
 */
internal object NullContentType : Function1<Any, Void?> {
    /**
     * Default content type for list items: always null.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any): Nothing? = null
}
