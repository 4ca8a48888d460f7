/*
 * Applies a role change to the in-memory member list by replacing it with a rebuilt copy.
 */
package com.calsalio.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class GroupRoleCollector(
    private val viewModel: MainViewModel
) : FlowCollector<Pair<String, String>> {

    override suspend fun emit(value: Pair<String, String>) {
        val (userId, newRole) = value

        // map always builds a new list. For example, [a:member, b:admin] with (a, admin) becomes
        // [a:admin, b:admin], and an unknown login changes no entry.
        viewModel.groupMembers = viewModel.groupMembers.map {
            if (it.login == userId) {
                it.copy(role = newRole)
            } else {
                it
            }
        }
    }
}
