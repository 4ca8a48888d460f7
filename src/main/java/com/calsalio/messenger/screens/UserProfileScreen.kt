/*
 * Shows the profile of one contact or group, read from MainViewModel.getContactFlow as Compose
 * state. It renders the avatar, nickname, a copyable handle and profile link, an optional
 * description and local name, and action buttons. Display values are recomputed on each
 * recomposition from the nullable contact, and fall back to the login argument while it is null.
 * Two remembered flags control layers drawn above the scrolling column: the remove confirmation
 * dialog and the full-screen avatar preview. Both "open chat" and a confirmed removal call into
 * the view model and then onBack, so the screen always closes after either one.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.ConfirmRemoveContactDialog
import com.calsalio.messenger.cyberBlue as CyberBlue
import com.calsalio.messenger.cyberBorder as CyberBorder
import com.calsalio.messenger.cyberGrey as CyberGrey
import com.calsalio.messenger.cyberText as CyberText
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.TechHeader
import com.calsalio.messenger.components.AvatarBox
import com.calsalio.messenger.copyToClipboard
import data.Contact

/**
 * login is the key passed to getContactFlow and is also the fallback identity until a contact
 * arrives; onBack is invoked after every action that changes the active chat.
 */
@Composable
fun UserProfileScreen(
    viewModel: MainViewModel,
    login: String, // Логин контакта или ID группы
    onBack: () -> Unit
) {
    // Remembered, so the scroll position survives recomposition.
    val scrollState = rememberScrollState()

    // Получаем данные контакта/группы
    val contact by viewModel.getContactFlow(login).collectAsState(null)

    // Показ превью аватара на весь экран и подтверждение удаления.
    var showAvatarPreview by remember { mutableStateOf(false) }
    // Both flags live only in this composition, so leaving the screen resets them to false.
    var showRemoveConfirm by remember { mutableStateOf(false) }

    // Определяем тип сущности
    val isGroup = contact?.isGroup == true
    // Гость или скрытый контакт — без действий
    val isGuest = contact?.role == "guest" || contact?.isHidden == true

    // Нет ника — показываем логин.
    val displayLogin = contact?.login ?: login
    // A null nickname and a blank one are treated the same. For example, nickname "  " with login
    // "user1" ifBlanks to null, so the title shows "user1". While contact is still null,
    // displayLogin is the login argument itself.
    val displayNick = contact?.nickname?.ifBlank { null } ?: displayLogin
    // orEmpty turns a missing avatar into "", so hasAvatar below is false for both null and blank
    // filenames.
    val avatarFilename = contact?.avatar.orEmpty()
    // hasAvatar gates both the tap target on the small avatar and the preview overlay further
    // down.
    val hasAvatar = avatarFilename.isNotBlank()
    // Built from displayLogin, so the link can change once the contact loads if its login differs
    // from the argument.
    val profileLink = "https://chat.example/@$displayLogin"

    // The outer Box exists so the dialog and the preview, emitted after the Column, draw on top of
    // it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Padding comes before verticalScroll, so the 24dp inset stays fixed while the content
        // inside it scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            TechHeader(
                title = "ПРОФИЛЬ",
                onBack = onBack
            )

            Spacer(Modifier.height(40.dp))

            // Увеличение аватара по тапу.
            Box(
                modifier = if (hasAvatar) Modifier.clickable { showAvatarPreview = true } else Modifier,
                contentAlignment = Alignment.TopStart
            ) {
                // isGroup and isChannel fall back to false while contact is null. The filename is
                // passed as null rather than "" when there is no avatar.
                AvatarBox(
                    size = 120.dp,
                    avatarFilename = avatarFilename.ifEmpty { null },
                    name = displayNick,
                    isGroup = contact?.isGroup ?: false,
                    isChannel = contact?.isChannel ?: false,
                    false,
                    cornerRadius = 30.dp
                )
            }

            Spacer(Modifier.height(16.dp))

            Text(
                text = displayNick,
                style = TextStyle(
                    color = CyberText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 2.sp
                )
            )

            Spacer(Modifier.height(6.dp))

            // Под ником — логин (@), по тапу копирует @логин.
            Text(
                text = "@$displayLogin",
                color = CyberGrey, fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.clickable { copyToClipboard("@$displayLogin") }
            )

            Spacer(Modifier.height(16.dp))

            // Ссылка профиля: строка целиком кликабельна и копирует ссылку, высота 48dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(CutCornerShape(8.dp))
                    .border(1.dp, CyberBorder.copy(alpha = 0.5f), CutCornerShape(8.dp))
                    .background(Color(0xFF0F1923).copy(alpha = 0.5f))
                    .clickable { copyToClipboard(profileLink) }
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In the row's modifier chain, clip precedes border, background and clickable, so
                // the ripple follows the cut corners. Padding follows clickable, so the padded
                // edges are tappable too. This icon is decorative and has no content description;
                // the trailing copy icon carries one.
                Icon(Icons.Default.Link, contentDescription = null, modifier = Modifier.size(20.dp), tint = CyberBlue)
                Spacer(Modifier.width(12.dp))
                // weight(1f) with one line and an ellipsis lets a long link shrink, so the copy
                // icon always keeps its 16dp at the end of the row.
                Text(profileLink, modifier = Modifier.weight(1f), color = CyberText, fontSize = 14.sp, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Icon(
                    imageVector = Icons.Default.ContentCopy, contentDescription = "Копировать ссылку",
                    modifier = Modifier.size(16.dp), tint = CyberGrey
                )
            }

            // Описание группы
            val groupDescription = contact?.description?.ifBlank { null }
            // This block is not limited to groups: any contact with a non-blank description shows
            // it.
            if (groupDescription != null) {
                Spacer(Modifier.height(24.dp))
                Text(
                    text = "ОПИСАНИЕ",
                    color = CyberGrey, fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                )
                // Same framed styling as the link row, plus a 22sp line height because
                // descriptions can wrap over several lines.
                Text(
                    text = groupDescription,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(CutCornerShape(8.dp))
                        .border(1.dp, CyberBorder.copy(alpha = 0.5f), CutCornerShape(8.dp))
                        .background(Color(0xFF0F1923).copy(alpha = 0.5f))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    color = CyberText, fontSize = 16.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 22.sp
                )
            }

            // Локальное имя, если задано
            val localName = contact?.localname?.ifBlank { null }
            // Label and value appear together, and only when the local name is non-blank, so an
            // empty value never leaves a bare heading.
            if (localName != null) {
                Spacer(Modifier.height(24.dp))
                Text(
                    text = "ЛОКАЛЬНОЕ ИМЯ",
                    color = CyberGrey, fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                )
                Text(
                    text = localName,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(CutCornerShape(8.dp))
                        .border(1.dp, CyberBorder.copy(alpha = 0.5f), CutCornerShape(8.dp))
                        .background(Color(0xFF0F1923).copy(alpha = 0.5f))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    color = CyberText, fontSize = 16.sp,
                    fontFamily = FontFamily.Monospace
                )
            }

            // isGuest is false while contact is still null, so both buttons are shown before the
            // flow's first emission, labelled as for a contact.
            Spacer(Modifier.height(32.dp))

            // Для гостей — без действий.
            if (!isGuest) {
                // Sets the active chat to displayLogin first, then leaves the profile, so the
                // caller returns with that chat selected.
                TechButton(
                    text = "ОТКРЫТЬ ЧАТ",
                    onClick = { viewModel.setActiveChat(displayLogin); onBack() },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.AutoMirrored.Filled.Chat
                )
                // The next button only raises showRemoveConfirm; the actual leave or delete
                // happens in the dialog's onConfirm.
                Spacer(Modifier.height(12.dp))
                // Удалить контакт/покинуть группу.
                TechButton(
                    text = if (isGroup) "ПОКИНУТЬ ГРУППУ" else "УДАЛИТЬ КОНТАКТ",
                    onClick = { showRemoveConfirm = true },
                    modifier = Modifier.fillMaxWidth(),
                    icon = if (isGroup) Icons.AutoMirrored.Filled.Logout else Icons.Default.Delete,
                    color = Color.Red
                )
            }
        }

        // Подтверждение удаления контакта / выхода из группы
        if (showRemoveConfirm) {
            // The dialog is given displayLogin rather than the nickname. In onConfirm the flag is
            // cleared first, then leaveGroup or deleteChat is chosen by isGroup, then
            // setActiveChat is called with an empty string, and onBack runs last.
            ConfirmRemoveContactDialog(
                nickname = displayLogin,
                isGroup = isGroup,
                onDismiss = { showRemoveConfirm = false },
                onConfirm = {
                    showRemoveConfirm = false
                    if (isGroup) viewModel.leaveGroup(displayLogin) else viewModel.deleteChat(displayLogin)
                    viewModel.setActiveChat("")
                    onBack()
                }
            )
        }

        // Увеличенный аватар поверх экрана, закрывается тапом.
        if (showAvatarPreview && hasAvatar) {
            // Requiring hasAvatar as well means the overlay vanishes if the avatar becomes blank
            // while it is open, even though the flag stays true. The clickable has its own
            // interaction source and a null indication, so no ripple is drawn. Because the
            // clickable covers the whole box, a tap anywhere closes the preview and does not reach
            // the content beneath.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.85f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { showAvatarPreview = false },
                contentAlignment = Alignment.Center
            ) {
                // Same identity inputs as the header avatar, but at 280dp with 40dp corners and
                // the glow parameter set, and with the raw filename, which is non-blank whenever
                // this branch runs.
                AvatarBox(
                    size = 280.dp,
                    avatarFilename = avatarFilename,
                    name = displayNick,
                    isGroup = contact?.isGroup ?: false,
                    isChannel = contact?.isChannel ?: false,
                    false,
                    cornerRadius = 40.dp,
                    glow = 2.dp
                )
            }
        }
    }
}
