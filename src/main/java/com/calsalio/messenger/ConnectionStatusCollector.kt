/*
 * Copies each connection-state string into the view model. For a few known state codes it also
 * sets the login flag and the login or registration error text. Any other state only updates
 * connectionStatus and leaves the login flag and errors as they were.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector
import network.NetworkClient
import utils.BirthYearValidation

internal class ConnectionStatusCollector(
    private val viewModel: MainViewModel
) : FlowCollector<String> {
    
    override suspend fun emit(state: String) {
        viewModel.connectionStatus = state

        when (state) {

            "Online" -> {
                // A successful connection clears both error texts, so failures from earlier
                // attempts no longer show.
                viewModel.isLoggedIn = true
                viewModel.loginError = null
                viewModel.registerError = null
            }

            "FAIL_VALIDATION" -> {
                // Prefers the failure description last stored on NetworkClient. A null or blank
                // value falls back to the fixed birth-year error text.
                val descr = NetworkClient.lastFailDescription

                viewModel.registerError =
                    if (descr.isNullOrBlank())
                        BirthYearValidation.ERROR_TEXT
                    else
                        descr
            }

            "REG_FAIL_EXISTS" -> {
                viewModel.registerError =
                    "ТАКОЙ LOGIN УЖЕ ЗАНЯТ"
            }

            "AUTH_FAIL" -> {
                // Only the login error is set here; any registration error is left unchanged.
                viewModel.isLoggedIn = false
                viewModel.loginError =
                    "НЕВЕРНЫЙ LOGIN ИЛИ ПАРОЛЬ"
            }

            "REG_FAIL_DB" -> {
                viewModel.registerError =
                    "CRITICAL SYSTEM ERROR (DB)"
            }
        }
    }
    
}
