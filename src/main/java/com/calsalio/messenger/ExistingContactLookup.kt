/*
 * Looks up the stored contact keyed by a login, or null from the DAO.
 */
package com.calsalio.messenger

import data.Contact

class ExistingContactLookup(
    private val viewModel: MainViewModel,
    private val login: String
) {
    suspend fun execute(): Contact? {
        return viewModel.dao.getContact(login)
    }
}
