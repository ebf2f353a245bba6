package com.calbeto.gifts.ui

/** Default per-item value for the goals list: always null. */
internal object GoalsDefaultKey : (Any?) -> Any? {
    /**
     * A null key leaves the lazy list's default position-based key in use.
     */
    override operator fun invoke(item: Any?): Any? = null
}
