package com.seldabex.portal.ui.screens

/**
 * Gives every item the same null content type, so all items count as one type.
 */
internal object NullContentType : (Any) -> Nothing? {
    /**
     * Default content type for list items: always null.
     */
    override fun invoke(item: Any): Nothing? = null
}
