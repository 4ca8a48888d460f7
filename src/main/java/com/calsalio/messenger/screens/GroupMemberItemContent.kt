/*
 * Renders one row of a group members lazy list: invoke takes the member at the given index and
 * passes it to GroupMemberRow with the current login, the role flags fixed at construction, and
 * callbacks that send removal or role changes for that member through viewModel.network.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calsalio.messenger.MainViewModel
import network.GlobalState
import network.GroupMemberInfo

/**
 * Per-item renderer for the group members list: draws a [GroupMemberRow] for the
 * member at the given index, with remembered remove / role-change callbacks.
 */
class GroupMemberItemContent(
    private val items: List<GroupMemberInfo>,
    private val isAdminRole: Boolean,
    private val isOwner: Boolean,
    private val viewModel: MainViewModel,
    private val groupId: String,
) {
    /**
     * The scope parameter is not used in the body.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val member = items[index]
        // Because remember is keyed on viewModel, groupId and member, each callback stays the same
        // lambda across recompositions until one of those keys changes.
        GroupMemberRow(
            member = member,
            myLogin = GlobalState.myLogin,
            isAdminRole = isAdminRole,
            isOwner = isOwner,
            onRemove = remember(viewModel, groupId, member) {
                { viewModel.network.removeFromGroup(groupId, member.login) }
            },
            onRoleChange = remember(viewModel, groupId, member) {
                { newRole: String -> viewModel.network.setUserRole(groupId, member.login, newRole) }
            },
        )
    }
}
