package com.calbeto.gifts.ui

// Default content type for grid items: every item gets null.
internal object NullItemContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all grid items one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
