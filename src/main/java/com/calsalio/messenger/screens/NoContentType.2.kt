package com.calsalio.messenger.screens

/** Default content type: every item maps to null. */
object NoContentType : (Any) -> Any? {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(item: Any): Any? = null
}
