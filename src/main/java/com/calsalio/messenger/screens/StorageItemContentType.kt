/*
 * Turns a per-summary content-type function into an index-based one by looking up the index in a
 * fixed list.
 */
package com.calsalio.messenger.screens

import utils.ChatStorageSummary

class StorageItemContentType(
    private val contentType: (ChatStorageSummary) -> Any?,
    private val items: List<ChatStorageSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
