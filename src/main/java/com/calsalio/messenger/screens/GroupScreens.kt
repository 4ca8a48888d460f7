/*
 * Compose screens for a group's settings, its member list and each member's role menu.
 * GroupSettingsScreen follows the group's stored contact and works out the viewer's rank from its
 * role string. It keeps a local copy of the editable fields and sends them all at once on save. A
 * flag swaps the whole form for GroupMembersScreen. That screen asks the network for the group's
 * members, sorts them and shows one GroupMemberRow each, and each row chooses its menu from the
 * viewer's rank and the member's role.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsalio.messenger.ConfirmRemoveContactDialog
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.TechCheckbox
import com.calsalio.messenger.TechHeader
import com.calsalio.messenger.TechTextField
import com.calsalio.messenger.components.AvatarBox
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberBorder
import com.calsalio.messenger.cyberGrey
import com.calsalio.messenger.cyberText
import network.GroupMemberInfo

/**
 * Labels and icons for the member menus are stored as file-level values, so they are built once
 * and passed as slot content by every row instead of as new lambdas.
 */
val menuIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.MoreVert,
        contentDescription = null,
        Modifier.size(18.dp),
        tint = cyberBlue
    )
}
/**
 * Shown only in a banned member's menu, which sets the role back to "user".
 */
val unbanText: @Composable () -> Unit = {
    Text(
        "РАЗБАНИТЬ",
        color = Color(0xFF59FF87),
        fontFamily = FontFamily.Monospace
    )
}
val unlockIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.LockOpen, null, tint = Color(0xFF59FF87))
}
/**
 * The cancel item in the banned-member menu; the normal menu uses cancelLabel.
 */
val cancelText: @Composable () -> Unit = {
    Text("ОТМЕНА", color = Color.White, fontFamily = FontFamily.Monospace)
}
val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, null, tint = Color.White)
}
/**
 * Offered only to the owner, for a member who is not already an admin.
 */
val makeAdminText: @Composable () -> Unit = {
    Text(
        "СДЕЛАТЬ АДМИНОМ",
        color = cyberBlue,
        fontFamily = FontFamily.Monospace
    )
}
val adminIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.AdminPanelSettings, null, tint = cyberBlue)
}
val makeModeratorText: @Composable () -> Unit = {
    Text(
        "СДЕЛАТЬ МОДЕРАТОРОМ",
        color = cyberBlue,
        fontFamily = FontFamily.Monospace
    )
}
val shieldIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Shield, null, tint = cyberBlue)
}
/**
 * Its cyan shade matches personIcon, so the item's text and icon read as one.
 */
val makeUserText: @Composable () -> Unit = {
    Text(
        "СДЕЛАТЬ ПОЛЬЗОВАТЕЛЕМ",
        color = Color(0xFF18FFE4),
        fontFamily = FontFamily.Monospace
    )
}
val personIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Person, null, tint = Color(0xFF18FFE4))
}
/**
 * Banning is a role change to "ban", so a red label marks the item.
 */
val banText: @Composable () -> Unit = {
    Text("ЗАБАНИТЬ", color = Color.Red, fontFamily = FontFamily.Monospace)
}
val blockIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Block, null, tint = Color.Red)
}
val unbanLabel: @Composable () -> Unit = {
    Text(
        "РАЗБАНИТЬ",
        color = Color(0xFF59FF87),
        fontFamily = FontFamily.Monospace
    )
}
val unbanLabelIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.LockOpen, null, tint = Color(0xFF59FF87))
}
/**
 * Removal goes through onRemove rather than onRoleChange.
 */
val removeFromGroupText: @Composable () -> Unit = {
    Text(
        "УДАЛИТЬ ИЗ ГРУППЫ",
        color = Color.Red,
        fontFamily = FontFamily.Monospace
    )
}
val personRemoveIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.PersonRemove, null, tint = Color.Red)
}
val cancelLabel: @Composable () -> Unit = {
    Text("ОТМЕНА", color = Color.White, fontFamily = FontFamily.Monospace)
}
val cancelLabelIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, null, tint = Color.White)
}

/**
 * Group (or channel) settings, opened from the chat header's settings button. Owners and admins
 * edit the name, description, avatar and permissions; every member sees the members list and can
 * leave; the owner can delete the group (muting is in the home screen's contact actions).
 */
@Composable
fun GroupSettingsScreen(viewModel: MainViewModel, groupId: String, onBack: () -> Unit) {
    // The flow starts as null, so the first frame, and any group with no stored contact, renders
    // only the header below.
    val contact by viewModel.getContactFlow(groupId).collectAsState(null)
    val group = contact
    // The header still offers back, so the user is not stuck while the contact is missing.
    if (group == null) {
        TechHeader(title = "НАСТРОЙКИ ГРУППЫ", subtitle = "@$groupId", onBack = onBack)
        return
    }
    // Roles are compared as exact strings, so "user", "ban" or any other value gets neither flag.
    val isOwner = group.role == "owner"
    // Owners and admins edit the settings; moderators and up manage members of lower rank.
    val canEdit = isOwner || group.role == "admin"
    // True for owner, admin and moderator, and passed on to the members screen to gate member
    // management.
    val isAdminRole = canEdit || group.role == "moderator"
    // Seeded once from the stored group; edits stay local until saved.
    var name by remember(groupId) { mutableStateOf(group.nickname) }
    var description by remember(groupId) { mutableStateOf(group.description) }
    var allowVoice by remember(groupId) { mutableStateOf(group.allowVoice) }
    var allowImage by remember(groupId) { mutableStateOf(group.allowImage) }
    var allowVideo by remember(groupId) { mutableStateOf(group.allowVideo) }
    var isChannel by remember(groupId) { mutableStateOf(group.isChannel) }
    var isPublic by remember(groupId) { mutableStateOf(group.isPublic) }
    var avatar by remember(groupId) { mutableStateOf(group.avatar) }
    // These flags are not keyed on groupId, so they survive a switch of group within the same
    // composition.
    var isUploadingAvatar by remember { mutableStateOf(false) }
    var showMembers by remember { mutableStateOf(false) }
    var showLeave by remember { mutableStateOf(false) }
    // Clears the result of an earlier action so it is not shown for this group; it runs once per
    // groupId.
    LaunchedEffect(groupId) { viewModel.groupActionResult = null }

    // The remembered edit state is above this branch, so unsaved edits are kept while the members
    // list is shown and after back clears the flag.
    if (showMembers) {
        GroupMembersScreen(viewModel, groupId, isAdminRole, isOwner, onBack = { showMembers = false })
        return
    }
    Column(modifier = Modifier.fillMaxSize()) {
        TechHeader(title = if (group.isChannel) "НАСТРОЙКИ КАНАЛА" else "НАСТРОЙКИ ГРУППЫ", subtitle = "@$groupId", onBack = onBack)
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 450.dp).align(Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An empty avatar name becomes null for AvatarBox. Clicks are off for non-editors and
            // during an upload, so a second upload cannot start. The upload reports through two
            // setters: one for the busy flag and one for the new filename.
            AvatarBox(
                size = 80.dp, avatarFilename = avatar.ifEmpty { null }, name = name, isGroup = true, isChannel = isChannel,
                cornerRadius = 16.dp,
                onClick = if (canEdit && !isUploadingAvatar) {
                    { pickAndUploadAvatar(viewModel, { v -> isUploadingAvatar = v }, { v -> avatar = v }, groupId) }
                } else null
            )
            // The busy flag is set and cleared through the setter given to pickAndUploadAvatar.
            if (isUploadingAvatar) Text("ЗАГРУЗКА...", fontSize = 12.sp, color = cyberBlue, fontFamily = FontFamily.Monospace)
            TechTextField(value = name, onValueChange = { name = it }, label = "Название", enabled = canEdit)
            TechTextField(value = description, onValueChange = { description = it }, label = "Описание", enabled = canEdit)
            if (canEdit) {
                TechCheckbox(checked = allowVoice, onCheckedChange = { allowVoice = it }, label = "Голосовые сообщения")
                TechCheckbox(checked = allowImage, onCheckedChange = { allowImage = it }, label = "Изображения")
                TechCheckbox(checked = allowVideo, onCheckedChange = { allowVideo = it }, label = "Видео")
                TechCheckbox(checked = isChannel, onCheckedChange = { isChannel = it }, label = "Канал")
                TechCheckbox(checked = isPublic, onCheckedChange = { isPublic = it }, label = "Публичная группа")
                // Save is disabled during an upload, so the avatar name sent is the final one.
                // Name and description are trimmed, so "  Team " is saved as "Team", and a name of
                // only spaces keeps the button disabled.
                TechButton(
                    text = "СОХРАНИТЬ",
                    onClick = {
                        viewModel.saveGroupAllSettings(groupId, name.trim(), allowVoice, allowImage, allowVideo, isChannel, isPublic, description.trim(), avatar)
                    },
                    modifier = Modifier.fillMaxWidth(), icon = Icons.Default.Save, enabled = name.isNotBlank() && !isUploadingAvatar
                )
                // The reply to the last group action, shown only to editors.
                viewModel.groupActionResult?.let { Text(it, color = cyberGrey, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
            }
            // The count comes from the stored group, not from the loaded member list, so it can
            // differ from the members screen's header.
            TechButton("УЧАСТНИКИ: ${group.usersCount}", { showMembers = true }, Modifier.fillMaxWidth(), Icons.Default.Group)
            // Leaving needs the confirm dialog below. Deleting, for the owner, runs at once and
            // then goes back.
            TechButton("ПОКИНУТЬ ГРУППУ", { showLeave = true }, Modifier.fillMaxWidth(), Icons.AutoMirrored.Filled.Logout, Color.Red)
            if (isOwner) {
                TechButton("УДАЛИТЬ ГРУППУ", { viewModel.deleteGroup(groupId); onBack() }, Modifier.fillMaxWidth(), Icons.Default.DeleteForever, Color.Red)
            }
        }
    }
    // Drawn after the Column, so the dialog overlays the form. On confirm it clears the active
    // chat with "" before going back.
    if (showLeave) {
        ConfirmRemoveContactDialog(
            nickname = groupId, isGroup = true,
            onDismiss = { showLeave = false },
            onConfirm = { showLeave = false; viewModel.leaveGroup(groupId); viewModel.setActiveChat(""); onBack() }
        )
    }
}

/**
 * Members of the group, owner first, then by role and nickname; the list is asked of the server
 * on open and arrives in viewModel.groupMembers.
 */
@Composable
fun GroupMembersScreen(viewModel: MainViewModel, groupId: String, isAdminRole: Boolean, isOwner: Boolean, onBack: () -> Unit) {
    // Runs once per groupId. The reply fills viewModel.groupMembers later, so the first frames may
    // show an old or empty list.
    LaunchedEffect(groupId) { viewModel.network.loadGroupInfo(groupId) }
    // The sorted copy is reused until groupMembers yields a value that is not equal to the
    // previous one, and is then sorted again.
    val members = remember(viewModel.groupMembers) {
        viewModel.groupMembers.sortedWith(ThenByNicknameComparator(RoleRankComparator()))
    }
    // A composable lambda type cannot be implemented by a class, so the row class is called from one.
    val rowContent = GroupMemberItemContent(members, isAdminRole, isOwner, viewModel, groupId)
    Column(modifier = Modifier.fillMaxSize()) {
        // The subtitle counts the loaded members, not group.usersCount.
        TechHeader(title = "УЧАСТНИКИ", subtitle = "${members.size}", onBack = onBack)
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Rows are keyed by login, so a row keeps its state (such as an open menu) when the
            // order changes. Two members with the same login would give duplicate keys, which
            // LazyColumn rejects.
            items(
                count = members.size,
                key = ItemKeyAt({ it.login }, members),
                contentType = ItemContentTypeAt(NoContentType, members),
                itemContent = { rowContent(this, it) }
            )
        }
    }
}

/**
 * One member with its role; owners, admins and moderators get a menu of role changes, ban or
 * unban, and removal for members below them (the server has the last word on ranks).
 */
@Composable
fun GroupMemberRow(
    member: GroupMemberInfo,
    myLogin: String,
    isAdminRole: Boolean,
    isOwner: Boolean,
    onRemove: () -> Unit,
    onRoleChange: (String) -> Unit
) {
    // Held per row and keyed by login through the list key, so it follows the member when the list
    // is re-sorted.
    var menuOpen by remember { mutableStateOf(false) }
    // A ban is stored as the role value "ban", not as a separate flag.
    val isBanned = member.role == "ban"
    // Owners manage everyone but themselves and other owners; admins and moderators manage only
    // non-admins. For example, a moderator viewing another moderator sees the menu, but an admin
    // viewing an admin does not. The self check ignores case, so "Bob" and "bob" count as the same
    // login.
    val canManage = !member.login.equals(myLogin, ignoreCase = true) && member.role != "owner" &&
        (isOwner || (isAdminRole && member.role != "admin"))
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .border(1.dp, cyberBorder.copy(alpha = 0.3f), CutCornerShape(bottomEnd = 12.dp))
            .background(Color(0xFF0A1018), CutCornerShape(bottomEnd = 12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to the login when the nickname is empty; banned members are shown in red.
            Text(member.nickname.ifEmpty { member.login }, color = if (isBanned) Color.Red else cyberText, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 1)
            Text("@${member.login}", color = cyberGrey, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
        }
        // A null role shows as an empty label.
        Text(member.role.orEmpty().uppercase(), color = cyberBlue, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        if (canManage) {
            Box {
                IconButton(onClick = { menuOpen = true }, content = menuIcon)
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Wraps each action so the menu closes first and then the action runs.
                    val pick = { action: () -> Unit -> { menuOpen = false; action() } }
                    // A banned member can only be unbanned (role "user") or the menu dismissed.
                    if (isBanned) {
                        DropdownMenuItem(text = unbanText, onClick = pick { onRoleChange("user") }, leadingIcon = unlockIcon)
                        DropdownMenuItem(text = cancelText, onClick = pick {}, leadingIcon = closeIcon)
                    } else {
                        // Only the owner can promote to admin, and a member who is already admin
                        // is not offered it.
                        if (isOwner && member.role != "admin") DropdownMenuItem(text = makeAdminText, onClick = pick { onRoleChange("admin") }, leadingIcon = adminIcon)
                        // The choice for the member's current role is hidden: a moderator is
                        // offered "make user" but not "make moderator".
                        if (member.role != "moderator") DropdownMenuItem(text = makeModeratorText, onClick = pick { onRoleChange("moderator") }, leadingIcon = shieldIcon)
                        if (member.role != "user") DropdownMenuItem(text = makeUserText, onClick = pick { onRoleChange("user") }, leadingIcon = personIcon)
                        // Ban, remove and cancel are listed for every member who is not banned.
                        DropdownMenuItem(text = banText, onClick = pick { onRoleChange("ban") }, leadingIcon = blockIcon)
                        // onRemove is passed to pick as is, so the menu closes before removal.
                        DropdownMenuItem(text = removeFromGroupText, onClick = pick(onRemove), leadingIcon = personRemoveIcon)
                        DropdownMenuItem(text = cancelLabel, onClick = pick {}, leadingIcon = cancelLabelIcon)
                    }
                }
            }
        }
    }
}
