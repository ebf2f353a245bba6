package com.calbeto.gifts.ui

/** Default content type for a list item: always null. */
class NullItem : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

    companion object {
        /**
         * It holds no state, so one shared instance serves every list.
         */
        @JvmField val INSTANCE = NullItem()
    }
}
