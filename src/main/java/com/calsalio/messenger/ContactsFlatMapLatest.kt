/*
 * Forwards the given user's contact lists from the DAO flow into the collector, so the outer flow
 * emits that user's contacts.
 */
package com.calsalio.messenger

import data.Contact

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class ContactsFlatMapLatest(
    private val viewModel: MainViewModel
) {

    suspend fun transform(
        collector: FlowCollector<List<Contact>>,
        user: String
    ) {
        // emitAll keeps suspending while the DAO flow emits, so only cancelling the caller's
        // coroutine ends it.
        collector.emitAll(
            viewModel.dao.getAllContacts(user)
        )
    }
}
