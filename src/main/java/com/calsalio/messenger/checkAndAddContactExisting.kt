/*
 * Fetches a stored contact for a login from the DAO, or null.
 */
package com.calsalio.messenger

import data.Contact

suspend fun MainViewModel.checkAndAddContactExisting(login: String): Contact? = dao.getContactIgnoreCase(login)
