/*
 * Turns a per-summary key function into an index-based key lookup over a fixed list.
 */
package com.calsalio.messenger.screens

import utils.ChatStorageSummary

class StorageItemKey(
    private val key: (ChatStorageSummary) -> Any,
    private val items: List<ChatStorageSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
