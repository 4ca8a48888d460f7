package com.calsalio.messenger.screens

/**
 * Content-type provider for list items (group members, contacts): always `null`.
 */
object NoContentType : (Any) -> Any? {
    /**
     * Returning null for every item puts all rows under one shared content type.
     */
    override fun invoke(item: Any): Any? = null
}
