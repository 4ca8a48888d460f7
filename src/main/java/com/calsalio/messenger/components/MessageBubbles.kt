package com.calsalio.messenger.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.copyToClipboard
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberDarkPanel
import com.calsalio.messenger.cyberGrey
import com.calsalio.messenger.cyberText
import com.calsalio.messenger.utils.RegexHelpers
import data.MEDIA_MSG_TYPES
import data.MessageEntity
import data.ReactionChip
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import network.GlobalState
import utils.FileData
import utils.FileHandler
import utils.MessagePreviewHelper
import utils.PayloadHelper
import utils.ReplyData

/**
 * Пузырь сообщения: ник отправителя (в группах), пометка пересылки, цитата ответа, вложения,
 * текст со ссылками и выделением, время, пометка правки и статус, реакции. System and call messages are one
 * centred line.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun MessageBubble(
    msg: MessageEntity,
    viewModel: MainViewModel,
    isChannel: Boolean,
    isEdited: Boolean,
    reactions: List<ReactionChip>,
    onReactionClick: (String) -> Unit,
    onReactionLongClick: () -> Unit,
    onMediaClick: (Long, Int, String) -> Unit,
    onReplyClick: (Long) -> Unit,
    onNickMenuClick: (String, String) -> Unit,
    onMentionClick: (String) -> Unit,
    onMoreClick: (Long) -> Unit,
    onReplyRef: (Long) -> Unit
) {
    // System and call messages return early, so they get no sender, status, reply button or
    // reactions. A long click still opens the actions for the message.
    if (msg.msgType == "system" || msg.msgType == "call") {
        Text(
            MessagePreviewHelper.getCleanContent(msg.msgType, msg.text),
            color = cyberGrey, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.fillMaxWidth().padding(8.dp).combinedClickable(onClick = {}, onLongClick = { onMoreClick(msg.localId) })
        )
        return
    }
    // Only the sender "Me" counts as own: right-aligned, tinted, and shown with a delivery status.
    val isMe = msg.sender == "Me"
    // Only complex messages are parsed, and only again when text or type changes. A null payload
    // leaves the message with no text and no files.
    val payload = remember(msg.text, msg.msgType) { if (msg.msgType == "complex") PayloadHelper.fromJson(msg.text) else null }
    // Complex messages take text from the payload and plain text messages from msg.text. Every
    // other type shows no text.
    val text = if (msg.msgType == "complex") payload?.text.orEmpty() else if (msg.msgType == "text") msg.text else ""
    // A plain media message names its file in its text.
    val files = payload?.files ?: if (msg.msgType in MEDIA_MSG_TYPES) listOf(FileData(msg.text, msg.msgType)) else emptyList()
    val media = files.filter { it.type == "image" || it.type == "video" }
    // Own bubbles cut the top-start and bottom-start corners. Others cut top-end and bottom-start.
    val shape = if (isMe) CutCornerShape(topStart = 10.dp, bottomEnd = 0.dp, bottomStart = 10.dp) else CutCornerShape(topEnd = 10.dp, bottomStart = 10.dp)

    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp), horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier.widthIn(max = 460.dp)
                .background(if (isMe) cyberBlue.copy(alpha = 0.12f) else cyberDarkPanel, shape)
                .border(1.dp, cyberBlue.copy(alpha = if (isMe) 0.5f else 0.25f), shape)
                .padding(8.dp)
        ) {
            // In a group every other sender's nick opens the nick menu; a private chat's sender is the chat itself.
            if (!isMe && !isChannel && msg.sender != msg.chatId) {
                Text(
                    msg.nickname.ifBlank { msg.sender }, color = cyberBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace, modifier = Modifier.clickable { onNickMenuClick(msg.sender, msg.nickname) }
                )
            }
            if (payload?.isForwarded == true) {
                Text("↪ Пересланное сообщение", color = cyberGrey, fontSize = 11.sp, fontStyle = FontStyle.Italic, fontFamily = FontFamily.Monospace)
            }
            payload?.reply?.let { ReplyQuote(it, onReplyClick) }
            if (media.isNotEmpty()) {
                // i counts only images and videos. indexOf turns it back into the position in the
                // whole file list, e.g. in [file, image] the image gives 1.
                MediaGrid(
                    files = media,
                    onImageClick = { i, path -> onMediaClick(msg.localId, files.indexOf(media[i]), path) },
                    statusTag = msg.attachPath,
                    viewModel = viewModel,
                    onRetryClick = { viewModel.retryFailedDownload(msg) }
                )
            }
            // Voice and plain files come after the media grid, in list order.
            files.filter { it.type == "voice" }.forEach { VoiceFile(msg, it, viewModel) }
            files.filter { it.type == "file" }.forEach { AttachedFile(it) }
            if (text.isNotEmpty()) MessageText(text, onMentionClick)

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatTime(msg.timestamp), color = cyberGrey, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                if (isEdited) Text(" изменено", color = cyberGrey, fontSize = 10.sp, fontStyle = FontStyle.Italic, fontFamily = FontFamily.Monospace)
                if (isMe) {
                    Spacer(Modifier.width(4.dp))
                    // Status 1 is sent, 2 is read and 5 is failed. Any other value is shown as
                    // still sending.
                    when (msg.status) {
                        1 -> Icon(Icons.Default.Done, "Отправлено", tint = cyberBlue, modifier = Modifier.size(12.dp))
                        2 -> Icon(Icons.Default.DoneAll, "Прочитано", tint = cyberBlue, modifier = Modifier.size(12.dp))
                        5 -> Icon(Icons.Default.ErrorOutline, "Ошибка", tint = Color.Red, modifier = Modifier.size(12.dp))
                        else -> Icon(Icons.Default.Schedule, "Отправляется", tint = cyberGrey, modifier = Modifier.size(12.dp))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Icon(Icons.AutoMirrored.Filled.Reply, "Ответить", tint = cyberGrey,
                    modifier = Modifier.size(16.dp).clickable { onReplyRef(msg.localId) })
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Default.MoreVert, "Действия", tint = cyberGrey,
                    modifier = Modifier.size(16.dp).clickable { onMoreClick(msg.localId) })
            }
            if (reactions.isNotEmpty()) {
                FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    reactions.forEach { chip ->
                        Text(
                            "${chip.emoji} ${chip.count}", fontSize = 12.sp, color = cyberText,
                            modifier = Modifier
                                .background(if (chip.reactedByMe) cyberBlue.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.06f), RoundedCornerShape(10.dp))
                                .border(1.dp, if (chip.reactedByMe) cyberBlue else Color.Transparent, RoundedCornerShape(10.dp))
                                .combinedClickable(onClick = { onReactionClick(chip.emoji) }, onLongClick = onReactionLongClick)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
            }
        }
    }
}

/** Quote of the message replied to; a click jumps to it. */
@Composable
private fun ReplyQuote(reply: ReplyData, onReplyClick: (Long) -> Unit) {
    // A missing or non-positive id makes the quote unclickable.
    Row(
        Modifier.padding(vertical = 4.dp).background(Color.Black.copy(alpha = 0.25f))
            .clickable(enabled = (reply.id ?: 0L) > 0L) { reply.id?.let(onReplyClick) }
    ) {
        Box(Modifier.width(2.dp).height(34.dp).background(cyberBlue))
        Column(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) {
            Text(reply.nick ?: reply.senderId.orEmpty(), color = cyberBlue, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
            // Blank quote text falls back to a label built from the type and filename. A missing
            // type is treated as a file.
            val quoted = reply.text?.takeIf { it.isNotBlank() } ?: MessagePreviewHelper.getCleanContent(reply.msgType ?: "file", reply.filename)
            Text(quoted, color = cyberGrey, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
        }
    }
}

/**
 * Voice attachment. Player progress and time apply only while both this message and this file name
 * are the ones playing.
 */
@Composable
private fun VoiceFile(msg: MessageEntity, file: FileData, viewModel: MainViewModel) {
    val path = File(GlobalState.uploadsDir, file.name).absolutePath
    val isPlaying = viewModel.currentPlayingMsgId == msg.localId && viewModel.currentPlayingFileName == file.name
    // An attachPath starting with ERR stops the loading state and shows the retry action instead.
    val isError = msg.attachPath?.startsWith("ERR") == true
    VoicePlayerBubble(
        fileName = file.name,
        isPlaying = isPlaying,
        isLoading = !File(path).exists() && !isError,
        progress = if (isPlaying) viewModel.playerProgress else 0f,
        currentTimeMillis = if (isPlaying) viewModel.playerCurrentTime else 0L,
        totalDurationMillis = if (isPlaying) viewModel.playerTotalDuration else 0L,
        onPlayClick = { if (isPlaying) viewModel.stopAudio() else viewModel.playVoice(msg.localId, path) },
        onSeek = { viewModel.seekAudio(it) },
        onSaveAs = { FileHandler.saveFileToDownloads(path, file.name) },
        isDownloadError = isError,
        onDownloadClick = { viewModel.retryFailedDownload(msg) }
    )
}

/** A file that is neither picture nor sound: a click opens it, the icon saves it. */
@Composable
private fun AttachedFile(file: FileData) {
    val path = File(GlobalState.uploadsDir, file.name).absolutePath
    // A click on the icon is taken by the icon's own handler, so it saves the file instead of
    // opening it.
    Row(Modifier.padding(vertical = 4.dp).clickable { FileHandler.openFile(path) }, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, "Сохранить", tint = cyberBlue,
            modifier = Modifier.size(24.dp).clickable { FileHandler.saveFileToDownloads(path, file.name) })
        Spacer(Modifier.width(6.dp))
        // Leading number prefixes are hidden, e.g. "12_34_report.pdf" shows as "report.pdf".
        Text(file.name.replaceFirst(Regex("^(\\d+_)+"), ""), color = cyberText, fontSize = 13.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

/**
 * Message text with clickable links and mentions and its own selection (MessageTextPointerHandler):
 * double click selects a word, triple click the paragraph, a right click opens the copy menu.
 */
@Composable
private fun MessageText(text: String, onMentionClick: (String) -> Unit) {
    val uriHandler = LocalUriHandler.current
    val linkAtCursor = remember { mutableStateOf("") }
    val menuOffset = remember { mutableStateOf(IntOffset.Zero) }
    val menuExpanded = remember { mutableStateOf(false) }
    // The selection resets whenever the text changes. -1 means nothing is selected.
    val selectionStart = remember(text) { mutableStateOf(-1) }
    val selectionEnd = remember(text) { mutableStateOf(-1) }
    val selectionActive = remember(text) { mutableStateOf(false) }
    val dragOrigin = remember { mutableStateOf(Offset.Zero) }
    val textLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val textState = rememberUpdatedState(text)
    val annotated = remember(text) { mutableStateOf(linkified(text)) }
    // Links starting with "@" go to the mention callback. Any other link opens through the URI
    // handler, and a failure to open is ignored.
    val openLink: (String) -> Unit = { link -> if (link.startsWith("@")) onMentionClick(link) else runCatching { uriHandler.openUri(link) } }
    val density = LocalDensity.current
    // Rebuilt when the text changes, so the handler never holds selection state from an older
    // text.
    val handler = remember(text) {
        MessageTextPointerHandler(linkAtCursor, menuOffset, 0, 0, menuExpanded, selectionStart, selectionEnd, selectionActive,
            dragOrigin, with(density) { 4.dp.toPx() }, textLayout, annotated, textState, openLink)
    }
    // The two ends may be stored in either order, so min and max put them in order before use.
    val selStart = minOf(selectionStart.value, selectionEnd.value)
    val selEnd = maxOf(selectionStart.value, selectionEnd.value)
    val shown = if (selectionActive.value && selStart >= 0 && selEnd > selStart) {
        buildAnnotatedString {
            append(annotated.value)
            // The end is clamped to the text length, e.g. a 3..10 selection in a 7-character text
            // highlights 3..7.
            addStyle(SpanStyle(background = cyberBlue.copy(alpha = 0.35f)), selStart, selEnd.coerceAtMost(text.length))
        }
    } else annotated.value
    Box {
        Text(shown, color = cyberText, fontSize = 14.sp, fontFamily = FontFamily.Monospace,
            onTextLayout = { textLayout.value = it }, modifier = Modifier.padding(vertical = 2.dp).pointerInput(text, handler))
        DropdownMenu(
            expanded = menuExpanded.value,
            onDismissRequest = { menuExpanded.value = false },
            offset = with(density) { DpOffset(menuOffset.value.x.toDp(), menuOffset.value.y.toDp() - 0.dp) }
        ) {
            // Uses the same clamp as the highlight, so the copied text matches what is
            // highlighted.
            val selected = if (selectionActive.value && selEnd > selStart) text.substring(selStart, selEnd.coerceAtMost(text.length)) else null
            DropdownMenuItem(text = { Text(if (selected != null) "Копировать выделенное" else "Копировать текст") },
                onClick = { copyToClipboard(selected ?: text); menuExpanded.value = false })
            // The open and copy-link items appear only when linkAtCursor is non-empty.
            if (linkAtCursor.value.isNotEmpty()) {
                DropdownMenuItem(text = { Text("Открыть ${linkAtCursor.value}") }, onClick = { openLink(linkAtCursor.value); menuExpanded.value = false })
                DropdownMenuItem(text = { Text("Копировать ссылку") }, onClick = { copyToClipboard(linkAtCursor.value); menuExpanded.value = false })
            }
        }
    }
}

/** Links and @mentions underlined and tagged with LINK_TAG. */
private fun linkified(text: String): AnnotatedString = buildAnnotatedString {
    // URL and mention matches are tagged separately, so a range matched by both gets two tags.
    append(text)
    (RegexHelpers.urlRegex.findAll(text) + RegexHelpers.mentionRegex.findAll(text)).forEach { m ->
        addStyle(SpanStyle(color = cyberBlue, textDecoration = TextDecoration.Underline), m.range.first, m.range.last + 1)
        // range.last is inclusive, hence the +1 for the exclusive end.
        addStringAnnotation(LINK_TAG, m.value, m.range.first, m.range.last + 1)
    }
}

/**
 * A new formatter is made on each call. It shows 24-hour time in the default time zone.
 */
private fun formatTime(ts: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
