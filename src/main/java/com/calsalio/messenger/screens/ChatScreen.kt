/*
 * Renders a desktop chat conversation in Compose and routes the user's input to MainViewModel.
 * ChatScreen keeps its UI state in remembered MutableState holders, most of them keyed by
 * targetLogin so they reset when another chat opens, and hands those holders to small read/write
 * helpers and child composables. Message data comes in from view-model flows (messages, contact,
 * reactions, edit marks, ignore lists) and goes out through calls such as sendMessage,
 * sendComplexMessage, markChatSeenProgress and jumpToMessage. Effects drive the initial and
 * follow-up scrolling, debounced read marks and debounced search; the action, reaction, edit and
 * forward dialogs all act on the message held in msgForAction. Files from the picker, drag and
 * drop and clipboard paste all pass through trySendPickedFiles into trySendFiles, which applies
 * the permission and size checks.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.Shortcut
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.SentimentSatisfiedAlt
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.CyberDialogContainer
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.MultiContactItem
import com.calsalio.messenger.MultiContactKeyAt
import com.calsalio.messenger.MultiContactNullItemType
import com.calsalio.messenger.MultiContactTypeAt
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.TechTextField
import com.calsalio.messenger.components.AvatarBox
import com.calsalio.messenger.components.ChatSearchHeader
import com.calsalio.messenger.components.formatDuration
import com.calsalio.messenger.copyToClipboard
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberBorder
import com.calsalio.messenger.cyberDarkBlue
import com.calsalio.messenger.cyberDarkPanel
import com.calsalio.messenger.cyberGrey
import com.calsalio.messenger.cyberText
import data.Contact
import data.MessageEntity
import data.MessageReaction
import data.displayName
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import utils.MAX_CHAT_ATTACHMENTS
import utils.MAX_CHAT_FILE_BYTES
import utils.MessagePreviewHelper
import utils.PayloadHelper
import utils.ReactionEmojis
import utils.determineFileType
import utils.filesFromClipboard
import utils.filesFromTransferable
import utils.groupMediaBlockMessage
import utils.isGroupAttachFullyBlocked

/**
 * Экран чата: шапка (или поиск по чату), список сообщений, поле ввода и диалоги действий.
 * The list runs newest first with reverseLayout, so index 0 sits at the bottom.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(
    viewModel: MainViewModel,
    targetLogin: String,
    onBack: () -> Unit,
    onProfileClick: () -> Unit = {}
) {
    // Keyed by targetLogin so each chat opens with a fresh scroll position instead of inheriting
    // the previous chat's offset.
    val listState = remember(targetLogin) { LazyListState() }
    // The list is read newest first: the scroll effect below treats index 0 as the newest message,
    // and with reverseLayout that item is drawn at the bottom.
    val messages = viewModel.activeChatMessages.collectAsState()
    // The flow is remembered per login so recomposition does not create a new flow and restart
    // collection; the value is null until the first emission, so every contact-derived flag below
    // falls back to a private chat with role "user".
    val currentContact = remember(targetLogin) { viewModel.getContactFlow(targetLogin) }.collectAsState(null)
    val ignoredBy = viewModel.ignoredByLogins.collectAsState()
    val ignoreContacts = viewModel.ignoreContacts.collectAsState()
    val privateWall = viewModel.privateWallLogins.collectAsState()
    // Reaction and edit flows are also remembered per chat and start as empty lists, so rows
    // render without reactions or edit marks until the first emission.
    val reactions by remember(targetLogin) { viewModel.observeReactionsForChat(targetLogin) }.collectAsState(emptyList())
    // Grouping once per emission lets each message row look up its reactions by server id in a map
    // instead of scanning the whole reaction list on every row.
    val reactionsByTarget = remember(reactions) { reactions.groupBy { it.targetServerId } }
    val edited by remember(targetLogin) { viewModel.observeEditedIds(targetLogin) }.collectAsState(emptyList())
    // A set makes the per-row "was edited" check a hash lookup; it is rebuilt only when the
    // edited-id list changes.
    val editedIds = remember(edited) { edited.toSet() }

    // The draft, the reply target and the other holders keyed by targetLogin are discarded when
    // the chat changes, so a half-typed message does not follow the user into another
    // conversation.
    val textValue = remember(targetLogin) { mutableStateOf(TextFieldValue("")) }
    val replyingTo = remember(targetLogin) { mutableStateOf<MessageEntity?>(null) }
    // Holders remembered without a key survive a change of targetLogin while the screen stays
    // composed, so an open dialog or picker stays open across that change.
    val showEmojiPicker = remember { mutableStateOf(false) }
    // The message the action sheet, reaction picker, edit dialog and forward dialog operate on;
    // all four read it through the single val selected further down.
    val msgForAction = remember { mutableStateOf<MessageEntity?>(null) }
    val showActionSheet = remember { mutableStateOf(false) }
    val showReactionPicker = remember { mutableStateOf(false) }
    val showForwardDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    // Login and display nickname of the user whose name was tapped in the list; a non-null login
    // opens the user menu dialog.
    val nickMenuLogin = remember { mutableStateOf<String?>(null) }
    val nickMenuNickname = remember { mutableStateOf<String?>(null) }
    // Set when a jump lands on a message so its row can be highlighted; the effect below clears it
    // after two seconds.
    val highlightedMsgId = remember(targetLogin) { mutableStateOf<Long?>(null) }
    // Id of the message a jump should land on, written by jumpToSearchResultAt and passed to
    // ChatViewScrollCollector and to each message row.
    val pendingScrollTargetId = remember(targetLogin) { mutableStateOf<Long?>(null) }
    // Message id and item index handed to MediaViewerScreen; null means the viewer is closed.
    val mediaViewer = remember { mutableStateOf<Pair<Long, Int>?>(null) }
    // A finished voice recording waiting for the user to listen, send or delete it; while non-null
    // the input bar is replaced by VoicePreviewBar.
    val pendingVoicePath = remember(targetLogin) { mutableStateOf<File?>(null) }
    val showFileTooLargeDialog = remember { mutableStateOf(false) }
    // Text of the "media not allowed" dialog; the dialog is shown whenever this is non-null and
    // closes by writing null.
    val groupMediaBlockedMessage = remember { mutableStateOf<String?>(null) }
    // True while files are dragged over the screen; it drives the translucent drop overlay on top
    // of the message list.
    val isDragOver = remember { mutableStateOf(false) }
    val isSearchActive = remember(targetLogin) { mutableStateOf(false) }
    val showGroupSettings = remember(targetLogin) { mutableStateOf(false) }
    val searchQuery = remember(targetLogin) { mutableStateOf("") }
    val searchResults = remember(targetLogin) { mutableStateOf<List<MessageEntity>>(emptyList()) }
    // Position inside searchResults that the search header shows and that next/previous move
    // through.
    val currentSearchIndex = remember(targetLogin) { mutableStateOf(0) }
    // Makes the first-unread scroll happen only once per chat, on the first non-empty message
    // list.
    val hasInitialScrolled = remember(targetLogin) { mutableStateOf(false) }
    // LocalId of the newest message already handled by the scroll effect, so a list update with no
    // new newest message does not scroll.
    val lastKnownMsgId = remember(targetLogin) { mutableStateOf(0L) }
    // The unseen message waiting out the read-mark delay; kept so it can still be reported when
    // the screen leaves composition during that delay.
    val lastSeenBuffer = remember(targetLogin) { mutableStateOf<MessageEntity?>(null) }

    // Everything below derives from the latest contact snapshot and is recomputed on each
    // recomposition.
    val contact = readCurrentContact(currentContact)
    val isGroup = contact?.isGroup == true
    val isChannel = contact?.isChannel == true
    // A null contact or a null role is treated as an ordinary "user".
    val role = contact?.role ?: "user"
    // In a group, a "guest" role or a hidden contact both count as not having joined; such users
    // get the join button instead of the input bar.
    val isGuest = isGroup && (role == "guest" || contact?.isHidden == true)
    val isBanned = isGroup && role == "ban"
    // Only these three roles unlock channel posting, deleting other people's messages and the
    // ban/remove entries of the user menu.
    val isAdminRole = isGroup && role in listOf("owner", "admin", "moderator")
    // A private chat is closed both ways when either side ignores the other or the peer is walled off.
    val blockedPeer = !isGroup && (targetLogin in readIgnoredBy(ignoredBy) || targetLogin in readPrivateWall(privateWall) ||
        readIgnoreContacts(ignoreContacts).any { it.login == targetLogin })
    // Example: a channel where the role is "user" gives isChannel true and isAdminRole false, so
    // canWrite is false and the bottom bar shows "ТОЛЬКО ЧТЕНИЕ".
    val canWrite = !isGuest && !isBanned && !blockedPeer && (!isChannel || isAdminRole)
    // Media permissions apply only in groups; a private chat allows everything, and a null flag
    // counts as allowed because only an explicit false blocks.
    val canSendVoice = !isGroup || contact?.allowVoice != false
    val canSendImage = !isGroup || contact?.allowImage != false
    val canSendVideo = !isGroup || contact?.allowVideo != false
    // Combined flag for the case where no kind of attachment may be sent; the attach button greys
    // out and every file path stops at the blocked dialog.
    val attachFullyBlocked = isGroupAttachFullyBlocked(isGroup, canSendImage, canSendVideo)
    // The drop target below is remembered once per chat, so it reads canWrite through this holder
    // to see the current value instead of the one from its first composition.
    val canAcceptDropLatest = rememberUpdatedState(canWrite)
    // Any positive onlineStatus counts as online and shows the green dot; zero or a missing
    // contact shows grey.
    val statusColor = if ((contact?.onlineStatus ?: 0) > 0) Color(0xFF00E676) else Color.Gray

    // Bundles the current permissions and state holders so the attach button, drag and drop, and
    // clipboard paste share one sending path.
    val sendFiles: (List<File>) -> Unit = { files ->
        trySendPickedFiles(canWrite, attachFullyBlocked, isGroup, canSendVoice, canSendImage, canSendVideo, viewModel,
            targetLogin, groupMediaBlockedMessage, showFileTooLargeDialog, textValue, replyingTo, files)
    }
    // Forwards an index into the current search results to jumpToSearchResultAt; out-of-range
    // indexes are ignored there.
    val jumpToSearchResult: (Int) -> Unit = { jumpToSearchResultAt(viewModel, searchResults, pendingScrollTargetId, it) }

    // Runs once per chat: tells the view model which chat is active and fills the reaction cache
    // if it is empty.
    LaunchedEffect(targetLogin) {
        viewModel.setActiveChat(targetLogin)
        viewModel.rebuildReactionsCacheIfEmpty()
    }
    LoadMoreCollector(viewModel, listState, messages)
    ChatViewScrollCollector(viewModel.scrollTargetIndex, listState, pendingScrollTargetId, highlightedMsgId)
    // The highlight of a jump target fades out after a moment.
    LaunchedEffect(highlightedMsgId.value) {
        // Each new highlighted id restarts this effect, cancelling the previous delay, so a quick
        // second jump keeps its own full two seconds.
        if (highlightedMsgId.value != null) { delay(2000); highlightedMsgId.value = null }
    }
    val scrollToTop = scrollToTopAction(listState)
    // First load: show the oldest unread message; later, a new message at the bottom scrolls into view when
    // it is mine or the list already stands at the bottom.
    LaunchedEffect(messages.value) {
        val list = messages.value
        // An empty list ends the effect without marking the initial scroll as done, so the
        // first-unread scroll waits for real data.
        val newest = list.firstOrNull() ?: return@LaunchedEffect
        if (!readHasInitialScrolled(hasInitialScrolled)) {
            writeHasInitialScrolled(hasInitialScrolled, true)
            // On a newest-first list, indexOfLast finds the oldest unread incoming message.
            // Example: unread incoming messages at indexes 0, 1 and 2 give 2, and the list scrolls
            // so that message is in view.
            val firstUnread = list.indexOfLast { !it.isSeen && it.sender != "Me" }
            // 0 means the only unread message is already the newest at the bottom and -1 means
            // none is unread; in both cases no scroll is needed.
            if (firstUnread > 0) listState.scrollToItem(firstUnread)
        } else if (newest.localId != readLastKnownMsgId(lastKnownMsgId) &&
            (newest.sender == "Me" || listState.firstVisibleItemIndex <= 2)) {
            scrollToTop(this)
        }
        // Recorded on every pass, including the first, so the next pass only scrolls when a
        // different message has become the newest.
        writeLastKnownMsgId(lastKnownMsgId, newest.localId)
    }
    // Read marks: the newest unseen message on screen is buffered and reported once scrolling settles.
    val mostRecentVisibleUnseenMsg = remember(targetLogin) {
        // derivedStateOf recomputes only when the message list or the visible items change, and
        // downstream readers are notified only when the chosen message itself changes.
        derivedStateOf {
            val list = messages.value
            // The index check drops the footer item, which sits at index messages.size after the
            // messages; visible items come in ascending index order, so the first match is the
            // newest unseen incoming message on screen.
            listState.layoutInfo.visibleItemsInfo.asSequence().map { it.index }.filter { it < list.size }
                .map { list[it] }.filter { !it.isSeen && it.sender != "Me" }.firstOrNull()
        }
    }
    LaunchedEffect(targetLogin) {
        // collectLatest cancels the pending delay when a newer message appears, so while the user
        // scrolls only the message that stays visible for 500 ms is reported.
        snapshotFlow { readMostRecentVisibleUnseenMsg(mostRecentVisibleUnseenMsg) }.collectLatest { msg ->
            if (msg == null) return@collectLatest
            // Buffered before the delay so that leaving the chat mid-delay can still report this
            // message through the dispose flush.
            writeLastSeenBuffer(lastSeenBuffer, msg)
            delay(500)
            viewModel.markChatSeenProgress(msg)
            // Cleared after reporting so the flush on dispose does not send the same read mark a
            // second time.
            writeLastSeenBuffer(lastSeenBuffer, null)
        }
    }
    // When the chat is left or targetLogin changes, a message still waiting in lastSeenBuffer is
    // reported there.
    DisposableEffect(targetLogin) { lastSeenFlushOnDispose(viewModel, lastSeenBuffer) }
    // Search: each query runs after a short pause and jumps to the newest hit.
    LaunchedEffect(searchQuery.value, isSearchActive.value) {
        val q = searchQuery.value.trim()
        // Closing search or clearing the query empties the results at once, without the debounce
        // delay.
        if (!isSearchActive.value || q.isEmpty()) { searchResults.value = emptyList(); return@LaunchedEffect }
        // Every keystroke changes the effect key and cancels this delay, so the search only runs
        // after 300 ms without typing.
        delay(300)
        searchResults.value = viewModel.searchMessagesInChat(targetLogin, q)
        // A new result set always starts at the first hit, and the jump goes there right away.
        writeCurrentSearchIndex(currentSearchIndex, 0)
        jumpToSearchResult(0)
    }

    // A stable object per chat; the enter/exit/end callbacks only toggle the overlay flag, and
    // every path clears it again.
    val dropTarget = remember(targetLogin) {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) = writeIsDragOver(isDragOver, true)
            override fun onExited(event: DragAndDropEvent) = writeIsDragOver(isDragOver, false)
            override fun onEnded(event: DragAndDropEvent) = writeIsDragOver(isDragOver, false)
            /**
             * Files are read from the AWT transferable of the drop; the overlay is cleared first
             * so it disappears even when nothing usable was dropped.
             */
            override fun onDrop(event: DragAndDropEvent): Boolean {
                writeIsDragOver(isDragOver, false)
                val files = filesFromTransferable(event.awtTransferable)
                // Returning false reports the drop as not accepted when the payload held no files.
                if (files.isEmpty()) return false
                sendFiles(files)
                return true
            }
        }
    }

    // Drops are offered only while canAcceptDropLatest is true, so a read-only, banned or blocked
    // chat never shows the overlay.
    Box(Modifier.fillMaxSize().dragAndDropTarget(shouldStartDragAndDrop = { canAcceptDrop(canAcceptDropLatest, it) }, target = dropTarget)) {
        Column(Modifier.fillMaxSize()) {
            // The search header takes the place of the normal top bar while search is active.
            if (isSearchActive.value) {
                ChatSearchHeader(
                    query = searchQuery.value,
                    onQueryChange = { updateSearchQuery(searchQuery, it) },
                    resultCount = readSearchResults(searchResults).size,
                    currentIndex = readCurrentSearchIndex(currentSearchIndex),
                    onNext = { nextSearchResult(jumpToSearchResult, currentSearchIndex, searchResults) },
                    onPrevious = { previousSearchResult(jumpToSearchResult, currentSearchIndex) },
                    onJump = { jumpToSearchResult(readCurrentSearchIndex(currentSearchIndex)) },
                    onClose = { isSearchActive.value = false; writeSearchQuery(searchQuery, "") }
                )
            } else {
                Row(
                    Modifier.fillMaxWidth().background(cyberDarkPanel).padding(horizontal = 4.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = cyberBlue) }
                    Row(Modifier.weight(1f).clickable(onClick = onProfileClick), verticalAlignment = Alignment.CenterVertically) {
                        AvatarBox(size = 36.dp, avatarFilename = contact?.avatar, name = contact?.displayName() ?: targetLogin,
                            isGroup = isGroup, isChannel = isChannel)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(contact?.displayName() ?: targetLogin, color = cyberText, fontSize = 15.sp,
                                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 1)
                            // A typing notice from the view model takes priority. Otherwise a
                            // group shows its member count when above zero, a private peer shows
                            // "в сети" when online, and everything else falls back to @login.
                            val subtitle = viewModel.typingStatusText ?: when {
                                isGroup -> if (contact?.usersCount ?: 0 > 0) "участников: ${contact?.usersCount}" else "@$targetLogin"
                                (contact?.onlineStatus ?: 0) > 0 -> "в сети"
                                else -> "@$targetLogin"
                            }
                            // The subtitle turns blue only while the typing notice is shown.
                            Text(subtitle, color = if (viewModel.typingStatusText != null) cyberBlue else cyberGrey,
                                fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
                        }
                    }
                    // Search, the status dot, group settings or the call button, chosen by chat
                    // type and the block state.
                    ChatRowActions(isGroup, statusColor, isGuest, blockedPeer, viewModel, targetLogin, isSearchActive, showGroupSettings)
                }
            }
            // A one-pixel strip whose only content is the blue line drawn along its top edge.
            Box(Modifier.fillMaxWidth().height(1.dp).drawBehind { drawTopLine() })

            Box(Modifier.weight(1f).fillMaxWidth()) {
                // With reverseLayout index 0 is drawn at the bottom, so scrolling to index 0 shows
                // the newest message.
                LazyColumn(
                    state = listState,
                    reverseLayout = true,
                    modifier = Modifier.fillMaxSize().verticalScrollbar(listState).padding(end = 10.dp)
                ) {
                    messageListContent(messages, highlightedMsgId, viewModel, isChannel, isGuest, isBanned, blockedPeer,
                        reactionsByTarget, editedIds, msgForAction, showReactionPicker, mediaViewer, pendingScrollTargetId,
                        nickMenuLogin, nickMenuNickname, showActionSheet, replyingTo, this)
                }
                // The overlay covers only the message list area, not the header or the input bar.
                if (readIsDragOver(isDragOver)) {
                    Box(Modifier.fillMaxSize().background(cyberBlue.copy(alpha = 0.1f)).border(2.dp, cyberBlue), contentAlignment = Alignment.Center) {
                        Text("ОТПУСТИТЕ ФАЙЛЫ ДЛЯ ОТПРАВКИ", color = cyberBlue, fontFamily = FontFamily.Monospace)
                    }
                }
            }

            // The reply bar appears whenever a reply target is set; a blank nickname falls back to
            // the sender login, and the preview goes through MessagePreviewHelper so structured
            // messages show readable text.
            readReplyingTo(replyingTo)?.let { replyTarget ->
                Row(Modifier.fillMaxWidth().background(cyberDarkPanel).padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("↪ ${replyTarget.nickname.ifBlank { replyTarget.sender }}: ${MessagePreviewHelper.getCleanContent(replyTarget.msgType, replyTarget.text)}",
                        color = cyberGrey, fontSize = 12.sp, fontFamily = FontFamily.Monospace, maxLines = 1, modifier = Modifier.weight(1f))
                    IconButton(onClick = { writeReplyingTo(replyingTo, null) }, content = ComposableSingletonsChatScreenKt.cancelReplyIcon)
                }
            }

            // Branch order matters: a guest also has canWrite false, so the guest check must come
            // first for the join button to appear instead of the read-only notice.
            val pendingVoice = readPendingVoicePath(pendingVoicePath)
            when {
                isGuest && isGroup -> Box(Modifier.fillMaxWidth().padding(12.dp)) {
                    TechButton("ВСТУПИТЬ В ГРУППУ", { viewModel.joinGroup(targetLogin, 0L) }, Modifier.fillMaxWidth(), Icons.Default.GroupAdd, cyberBlue)
                }
                // A ban wins over the channel notice; any other reason for not writing, such as a
                // blocked private peer, shows the generic notice.
                !canWrite -> Text(
                    when { isBanned -> "ВЫ ЗАБЛОКИРОВАНЫ В ЭТОЙ ГРУППЕ"; isChannel -> "ТОЛЬКО ЧТЕНИЕ"; else -> "ПЕРЕПИСКА НЕДОСТУПНА" },
                    color = cyberGrey, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.fillMaxWidth().padding(16.dp)
                )
                // Both actions stop playback first, because the preview may be playing the very
                // file that is then deleted or sent; sending attaches the current reply target and
                // then clears it.
                pendingVoice != null -> VoicePreviewBar(
                    file = pendingVoice,
                    viewModel = viewModel,
                    onDelete = { viewModel.stopAudio(); pendingVoice.delete(); writePendingVoicePath(pendingVoicePath, null) },
                    onSend = {
                        viewModel.stopAudio()
                        viewModel.sendVoiceMessageEx(pendingVoice, targetLogin, readReplyingTo(replyingTo))
                        writeReplyingTo(replyingTo, null)
                        writePendingVoicePath(pendingVoicePath, null)
                    }
                )
                else -> Column(Modifier.fillMaxWidth().background(cyberDarkBlue).drawBehind { drawCyberLine() }) {
                    // The emoji grid opens above the input row and closes by itself after one
                    // emoji is inserted.
                    if (readShowEmojiPicker(showEmojiPicker)) {
                        FlowRow(Modifier.fillMaxWidth().padding(8.dp)) { EmojiButtons(ReactionEmojis.ALL, textValue, showEmojiPicker) }
                    }
                    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The smiley button only toggles the picker; the icon turns yellow while
                        // it is open.
                        IconButton(onClick = { showEmojiPicker.value = !showEmojiPicker.value }) { SmileyIcon(showEmojiPicker) }
                        // When no attachment kind is allowed, the file dialog is never opened and
                        // only the explanation is shown.
                        IconButton(onClick = {
                            if (attachFullyBlocked) writeGroupMediaBlockedMessage(groupMediaBlockedMessage, "Медиафайлы запрещены в этой группе")
                            else sendFiles(pickFiles())
                        }) { AttachIcon(attachFullyBlocked) }
                        // Every change goes through onTextChanged, which enforces the
                        // 2000-character cap and sends the typing notice; decorationBox adds the
                        // hint while the text is empty.
                        BasicTextField(
                            value = readTextValue(textValue),
                            onValueChange = { onTextChanged(viewModel, targetLogin, textValue, it) },
                            textStyle = TextStyle(color = cyberText, fontSize = 14.sp, fontFamily = FontFamily.Monospace),
                            cursorBrush = SolidColor(cyberBlue),
                            maxLines = 6,
                            decorationBox = { inner -> MessagePlaceholder(textValue, inner) },
                            modifier = Modifier.weight(1f).padding(horizontal = 6.dp).onPreviewKeyEvent { e ->
                                when {
                                    // Only key-down events are handled, so the key-up of the same
                                    // Enter press cannot trigger a second action.
                                    e.type != KeyEventType.KeyDown -> false
                                    // Plain Enter sends and consumes the event, so the text field
                                    // never receives the newline.
                                    e.key == Key.Enter && !e.isShiftPressed -> { sendMessage(viewModel, targetLogin, textValue, replyingTo); true }
                                    // Shift+Enter puts a line break in place of the selection.
                                    e.key == Key.Enter -> readTextValue(textValue).let { v ->
                                        onTextChanged(viewModel, targetLogin, textValue, TextFieldValue(v.text.replaceRange(v.selection.min, v.selection.max, "\n"), TextRange(v.selection.min + 1)))
                                        true
                                    }
                                    // A paste that carries files or a picture sends them; plain text pastes as usual.
                                    e.key == Key.V && (e.isCtrlPressed || e.isMetaPressed) ->
                                        filesFromClipboard().takeIf { it.isNotEmpty() }?.let { sendFiles(it); true } ?: false
                                    else -> false
                                }
                            }
                        )
                        // An empty or blank draft swaps the send button for the microphone, so a
                        // recording can only start when there is no text to send.
                        if (readTextValue(textValue).text.isBlank()) {
                            if (viewModel.isRecording) {
                                Text("● ${formatDuration(viewModel.recordingDuration)}", color = Color.Red, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                            }
                            // A click while recording stops it and moves the returned file into
                            // the preview; the voice permission is checked only when a recording
                            // would start.
                            IconButton(onClick = {
                                if (viewModel.isRecording) writePendingVoicePath(pendingVoicePath, viewModel.stopRecording())
                                else if (!canSendVoice) writeGroupMediaBlockedMessage(groupMediaBlockedMessage, "Голосовые сообщения запрещены в этой группе")
                                else viewModel.startRecording(targetLogin)
                            }, content = ComposableSingletonsChatScreenKt.recordVoiceIcon)
                        } else {
                            IconButton(onClick = { sendMessage(viewModel, targetLogin, textValue, replyingTo) },
                                content = ComposableSingletonsChatScreenKt.sendIcon)
                        }
                    }
                }
            }
        }

        // Read once per composition so all four dialogs below act on the same message.
        val selected = msgForAction.value
        if (showActionSheet.value && selected != null) {
            // Closing the sheet leaves msgForAction set, because the reaction, edit and forward
            // dialogs opened from it still need the message.
            CyberDialogContainer(onDismissRequest = { writeShowActionSheet(showActionSheet, false) }) {
                messageActionButtons(selected, isGuest, isBanned, blockedPeer, selected.sender == "Me", isChannel, viewModel,
                    isGroup, isAdminRole, showActionSheet, msgForAction, showReactionPicker, showForwardDialog, showEditDialog)
            }
        }
        if (showReactionPicker.value && selected != null) {
            CyberDialogContainer(onDismissRequest = { writeShowReactionPicker(showReactionPicker, false) }) {
                ReactionEmojiGrid(viewModel, selected, showReactionPicker, msgForAction)
            }
        }
        if (showEditDialog.value && selected != null) {
            // Saving hands the new text to the view model and then closes the dialog; dismissing
            // discards the edit.
            EditMessageDialog(selected, onDismiss = { writeShowEditDialog(showEditDialog, false) }) { newText ->
                viewModel.editMessage(selected, newText)
                writeShowEditDialog(showEditDialog, false)
            }
        }
        if (showForwardDialog.value && selected != null) {
            // The chosen logins are forwarded in one call, and the dialog then closes.
            ForwardDialog(viewModel, onDismiss = { writeShowForwardDialog(showForwardDialog, false) }) { logins ->
                viewModel.forwardMessage(selected, logins)
                writeShowForwardDialog(showForwardDialog, false)
            }
        }
        val nickLogin = nickMenuLogin.value
        // The user menu opens whenever a login is set and closes by writing null to nickMenuLogin.
        if (nickLogin != null) {
            CyberDialogContainer(onDismissRequest = { writeNickMenuLogin(nickMenuLogin, null) }) {
                Column {
                    Text(nickMenuNickname.value ?: nickLogin, color = cyberBlue, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                    Text("@$nickLogin", color = cyberGrey, fontFamily = FontFamily.Monospace, fontSize = 12.sp, modifier = Modifier.padding(bottom = 12.dp))
                    // The actions target the tapped user within the current chat, whose login is
                    // passed as targetLogin.
                    chatActionButtons(viewModel, nickLogin, isGuest, isBanned, targetLogin, isAdminRole, nickMenuLogin)
                }
            }
        }
        if (showFileTooLargeDialog.value) {
            CyberDialogContainer(onDismissRequest = { writeShowFileTooLargeDialog(showFileTooLargeDialog, false) }) {
                fileTooLargeContent(showFileTooLargeDialog)
            }
        }
        // The media restriction dialog shows whatever text was stored, such as the voice or media
        // ban message from the input bar or from trySendFiles.
        groupMediaBlockedMessage.value?.let { blockedText ->
            CyberDialogContainer(onDismissRequest = { writeGroupMediaBlockedMessage(groupMediaBlockedMessage, null) }) {
                groupMediaBlockedContent(blockedText, groupMediaBlockedMessage)
            }
        }
        // The viewer is drawn after the dialogs, so it sits above them inside this Box.
        readMediaViewer(mediaViewer)?.let { (msgId, index) ->
            MediaViewerScreen(msgId, index, viewModel, onClose = { writeMediaViewer(mediaViewer, null) })
        }
        // Group settings come last and fill the whole screen with an opaque background, covering
        // the chat until onBack clears the flag.
        if (showGroupSettings.value) {
            Box(Modifier.fillMaxSize().background(cyberDarkBlue)) {
                GroupSettingsScreen(viewModel, targetLogin, onBack = { showGroupSettings.value = false })
            }
        }
    }
}

/** Правка текста сообщения; для составных сообщений правится только подпись. */
@Composable
private fun EditMessageDialog(msg: MessageEntity, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // For a "complex" message only the text part of its JSON payload is editable; a payload that
    // fails to parse or has no text gives an empty initial string. Keyed by localId so opening the
    // dialog for another message resets the field.
    val initial = remember(msg.localId) {
        if (msg.msgType == "complex") PayloadHelper.fromJson(msg.text)?.text.orEmpty() else msg.text
    }
    var text by remember(msg.localId) { mutableStateOf(initial) }
    CyberDialogContainer(onDismissRequest = onDismiss) {
        Column {
            Text("РЕДАКТИРОВАТЬ", color = cyberBlue, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
            // An edit that would exceed 2000 characters is dropped as a whole, the same cap
            // onTextChanged applies to new messages.
            TechTextField(value = text, onValueChange = { if (it.length <= 2000) text = it }, label = "Текст")
            Spacer(Modifier.height(16.dp))
            // Saving is enabled only for non-blank text that differs from the initial text;
            // example: initial "hi" with the field still "hi" keeps the button disabled.
            TechButton("СОХРАНИТЬ", { onSave(text) }, Modifier.fillMaxWidth(), Icons.Default.Check, cyberBlue, text.isNotBlank() && text != initial)
        }
    }
}

/** Выбор чатов для пересылки: строки — MultiContactItem, ключ — логин. */
@Composable
private fun ForwardDialog(viewModel: MainViewModel, onDismiss: () -> Unit, onForward: (List<String>) -> Unit) {
    val contacts by viewModel.contacts.collectAsState()
    // Hidden contacts, guests and banned chats are left out of the forward targets; the list is
    // typed List<Any?> to match what MultiContactItem takes.
    val items: List<Any?> = remember(contacts) { contacts.filter { !it.isHidden && it.role != "guest" && it.role != "ban" } }
    // The selection lives only while the dialog is composed, so every opening starts with nothing
    // selected.
    val selectedLogins = remember { mutableStateListOf<String>() }
    val row = remember(items) { MultiContactItem(items, selectedLogins, singleSelection = false) }
    CyberDialogContainer(onDismissRequest = onDismiss) {
        Column {
            Text("ПЕРЕСЛАТЬ", color = cyberBlue, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                // Rows are keyed by contact login, so the selection stays on the right row when
                // the contact list re-emits.
                items(
                    count = items.size,
                    key = MultiContactKeyAt({ (it as Contact).login }, items),
                    contentType = MultiContactTypeAt(MultiContactNullItemType, items)
                ) { index -> row(this, index) }
            }
            Spacer(Modifier.height(16.dp))
            // The label shows how many chats are selected; toList hands over a snapshot, and the
            // button stays disabled until at least one chat is picked.
            TechButton("ПЕРЕСЛАТЬ (${selectedLogins.size})", { onForward(selectedLogins.toList()) }, Modifier.fillMaxWidth(),
                Icons.AutoMirrored.Filled.Shortcut, cyberBlue, selectedLogins.isNotEmpty())
        }
    }
}

/** Системный диалог выбора файлов (несколько сразу). */
private fun pickFiles(): List<File> {
    // The AWT FileDialog is modal, so showing it blocks until the user picks files or cancels;
    // multiple mode allows several files at once.
    val dialog = FileDialog(null as Frame?, "Прикрепить", FileDialog.LOAD).apply { isMultipleMode = true; isVisible = true }
    // A cancelled dialog yields no files, and orEmpty also covers a null array, so callers receive
    // an empty list in both cases.
    return dialog.files?.toList().orEmpty()
}

/**
 * This read helper and the write helpers below only get or set .value on the holder passed in.
 */
private fun readShowEmojiPicker(showEmojiPicker: MutableState<Boolean>): Boolean = showEmojiPicker.value

private fun writeMsgForAction(msgForAction: MutableState<MessageEntity?>, msg: MessageEntity?) {
    msgForAction.value = msg
}

private fun writeShowReactionPicker(showReactionPicker: MutableState<Boolean>, value: Boolean) {
    showReactionPicker.value = value
}

private fun writeShowActionSheet(showActionSheet: MutableState<Boolean>, value: Boolean) {
    showActionSheet.value = value
}

private fun writeShowForwardDialog(showForwardDialog: MutableState<Boolean>, value: Boolean) {
    showForwardDialog.value = value
}

private fun writeShowEditDialog(showEditDialog: MutableState<Boolean>, value: Boolean) {
    showEditDialog.value = value
}

private fun writeNickMenuLogin(nickMenuLogin: MutableState<String?>, login: String?) {
    nickMenuLogin.value = login
}

private fun writeGroupMediaBlockedMessage(groupMediaBlockedMessage: MutableState<String?>, text: String?) {
    groupMediaBlockedMessage.value = text
}

private fun writeShowFileTooLargeDialog(showFileTooLargeDialog: MutableState<Boolean>, value: Boolean) {
    showFileTooLargeDialog.value = value
}

private fun readTextValue(textValue: MutableState<TextFieldValue>): TextFieldValue = textValue.value

private fun writeTextValue(textValue: MutableState<TextFieldValue>, value: TextFieldValue) {
    textValue.value = value
}

private fun readReplyingTo(replyingTo: MutableState<MessageEntity?>): MessageEntity? = replyingTo.value

private fun writeReplyingTo(replyingTo: MutableState<MessageEntity?>, msg: MessageEntity?) {
    replyingTo.value = msg
}

private fun readSearchResults(searchResults: MutableState<List<MessageEntity>>): List<MessageEntity> = searchResults.value

private fun writePendingScrollTargetId(pendingScrollTargetId: MutableState<Long?>, id: Long?) {
    pendingScrollTargetId.value = id
}

private fun writeSearchQuery(searchQuery: MutableState<String>, query: String) {
    searchQuery.value = query
}

private fun readCurrentSearchIndex(currentSearchIndex: MutableState<Int>): Int = currentSearchIndex.value

private fun writeCurrentSearchIndex(currentSearchIndex: MutableState<Int>, index: Int) {
    currentSearchIndex.value = index
}

@Composable
fun VoicePreviewBar(
    file: File,
    viewModel: MainViewModel,
    onDelete: () -> Unit,
    onSend: () -> Unit
) {
    // The unsent recording is played under the id -1L, so the bar shows "playing" exactly when the
    // view model reports that id as current.
    val isPlaying = viewModel.currentPlayingMsgId == -1L
    Row(
        Modifier
            .fillMaxWidth()
            .background(cyberDarkPanel)
            .border(1.dp, cyberBlue.copy(alpha = 0.4f))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // One button toggles playback: it stops when this preview is playing, otherwise it plays
        // the file from its absolute path under id -1L.
        IconButton(
            onClick = {
                if (isPlaying) viewModel.stopAudio()
                else viewModel.playVoice(-1L, file.absolutePath)
            }
        ) {
            Icon(
                if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow,
                null,
                tint = cyberBlue,
                modifier = Modifier.size(24.dp)
            )
        }
        Text(
            "🎤 Прослушать перед отправкой",
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = cyberText,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
        // Fixed widths keep both buttons the same size whatever the width of the row.
        TechButton(
            "УДАЛИТЬ",
            onClick = onDelete,
            modifier = Modifier.width(130.dp),
            icon = Icons.Default.Delete,
            color = Color.Red
        )
        Spacer(Modifier.width(8.dp))
        TechButton(
            "ОТПРАВИТЬ",
            onClick = onSend,
            modifier = Modifier.width(140.dp),
            icon = Icons.AutoMirrored.Filled.Send,
            color = cyberBlue
        )
    }
}

/**
 * Draws a proportional scrollbar on a 10 dp canvas: a dark strip, a faint frame and a rounded
 * thumb sized by the share of visible items.
 */
@Composable
fun LazyListScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier,
    color: Color = cyberBlue.copy(alpha = 0.6f)
) {
    // Чтение состояния прокрутки во время композиции
    state.firstVisibleItemIndex
    // Reading these during composition makes the composable recompose on scroll, so the Canvas
    // draws with fresh values.
    state.firstVisibleItemScrollOffset
    state.layoutInfo
    
    Canvas(
        modifier = modifier.width(10.dp)
    ) {
        // Вычисляем параметры скроллбара
        val layoutInfo = state.layoutInfo
        val totalItems = layoutInfo.totalItemsCount
        
        // An empty list draws nothing, not even the track.
        if (totalItems == 0) return@Canvas
        
        val visibleItems = layoutInfo.visibleItemsInfo.size.toFloat()
        val firstVisibleIndex = state.firstVisibleItemIndex
        
        val viewportHeight = size.height
        // Example: an 800 px viewport with 10 of 100 items visible gives an 80 px thumb. The 30 px
        // floor keeps it visible on long lists; a canvas shorter than that gets a full-height thumb.
        val scrollbarHeight = (viewportHeight * (visibleItems / totalItems)).coerceIn(minOf(30f, viewportHeight), viewportHeight)
        
        // Позиция ползунка
        val scrollableArea = viewportHeight - scrollbarHeight
        // Example: 100 items with 10 visible and first index 45 give 45 / 90 = 0.5, so in an 800
        // px canvas with an 80 px thumb the thumb top lands at 0.5 × 720 = 360 px.
        val scrollFraction = if (totalItems > visibleItems) {
            firstVisibleIndex.toFloat() / (totalItems - visibleItems)
        } else 0f
        
        // The clamp keeps the thumb inside the track when the fraction leaves 0..1, for instance
        // when the visible count changes between frames.
        val scrollbarY = (scrollFraction * scrollableArea).coerceIn(0f, scrollableArea)
        
        // Фон скроллбара
        drawRect(
            color = cyberDarkPanel,
            topLeft = Offset(size.width - 10.dp.toPx(), 0f),
            size = Size(10.dp.toPx(), viewportHeight)
        )
        
        // Рамка
        drawRect(
            color = cyberBlue.copy(alpha = 0.3f),
            topLeft = Offset(size.width - 10.dp.toPx(), 0f),
            size = Size(10.dp.toPx(), viewportHeight),
            style = Stroke(width = 1.dp.toPx())
        )
        
        // Ползунок скроллбара с закруглением
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width - 10.dp.toPx() + 2, scrollbarY + 2),
            size = Size(6.dp.toPx(), scrollbarHeight - 4),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx(), 3.dp.toPx())
        )
    }
}

// --- ИНСТРУМЕНТЫ РИСОВАНИЯ ---
fun Modifier.verticalScrollbar(
    state: LazyListState,
    color: Color = cyberBlue.copy(alpha = 0.6f)
): Modifier = drawWithContent {
    // Content is drawn first so the scrollbar paints over the list.
    drawContent()

    val totalItems = state.layoutInfo.totalItemsCount
    // With zero or one item there is nothing to scroll, so no thumb is drawn; the footer item of
    // the message list counts toward this total.
    if (totalItems <= 1) return@drawWithContent

    val scrollbarWidth = 2.dp.toPx()
    // The thumb has a fixed 50 dp height and does not reflect the list length; only its position
    // moves.
    val scrollbarHeight = 50.dp.toPx()
    val endPadding = 4.dp.toPx()

    val availableHeight = size.height - scrollbarHeight
    // Canvases shorter than the thumb draw nothing.
    if (availableHeight <= 0) return@drawWithContent

    // Упрощенный расчет по индексу первого видимого элемента
    val firstVisibleIndex = state.firstVisibleItemIndex
    // Example: 200 items with first index 50 give 0.25; with 600 px of available height the thumb
    // top lands at 600 − 150 = 450 px, near the bottom where the newest messages are in the
    // reversed list.
    val fraction = firstVisibleIndex.toFloat() / totalItems.coerceAtLeast(1)

    // Отсчет снизу: при первом элементе ползунок внизу
    val scrollbarOffset = availableHeight - (fraction * availableHeight)

    // The thumb sits 4 dp from the right edge and is 2 dp wide.
    val xPos = size.width - endPadding - scrollbarWidth
    val yPos = scrollbarOffset.coerceIn(0f, availableHeight)

    drawRoundRect(
        color = color,
        topLeft = Offset(xPos, yPos),
        size = Size(scrollbarWidth, scrollbarHeight),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx())
    )
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawLazyListScrollbar(
    state: LazyListState,
    color: Color
) {
    val layoutInfo = state.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    val totalItems = layoutInfo.totalItemsCount
    val viewportHeight = size.height
    if (visibleItems.isEmpty() || totalItems <= 1 || viewportHeight <= 0f) return

    // The full content height is estimated from the average size of the visible items.
    val avgItemSize = visibleItems.sumOf { it.size }.toFloat() / visibleItems.size
    val estimatedTotalHeight = avgItemSize * totalItems
    if (estimatedTotalHeight <= viewportHeight) return

    val firstItem = visibleItems.first()
    val scrollOffset = (firstItem.index * avgItemSize - firstItem.offset).coerceAtLeast(0f)
    val maxScroll = (estimatedTotalHeight - viewportHeight).coerceAtLeast(1f)
    val scrollProgress = (scrollOffset / maxScroll).coerceIn(0f, 1f)

    val minThumbHeight = 24.dp.toPx()
    if (viewportHeight < minThumbHeight) return
    val thumbHeight = (viewportHeight * viewportHeight / estimatedTotalHeight)
        .coerceIn(minThumbHeight, viewportHeight)
    val maxThumbOffset = (viewportHeight - thumbHeight).coerceAtLeast(0f)
    val thumbOffset = scrollProgress * maxThumbOffset

    drawRoundRect(
        color = color,
        topLeft = Offset(4.dp.toPx(), thumbOffset),
        size = Size(2.dp.toPx(), thumbHeight),
        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
    )
}

/**
 * Кнопки шапки чата: поиск, индикатор статуса собеседника (только в личном чате),
 * настройки группы (для участников, не гостей) или звонок (если собеседник не заблокирован).
 */
@Composable
private fun ChatRowActions(
    isGroup: Boolean,
    statusColor: Color,
    isGuest: Boolean,
    blockedPeer: Boolean,
    viewModel: MainViewModel,
    targetLogin: String,
    isSearchActive: MutableState<Boolean>,
    showGroupSettings: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Search is available in every chat, including to guests, banned users and blocked peers.
        IconButton(onClick = { isSearchActive.value = true }) { ComposableSingletonsChatScreenKt.searchIcon() }
        // The online dot is shown only for private chats, since a group has no single status.
        if (!isGroup) {
            Box(
                modifier = Modifier.size(8.dp).clip(CircleShape)
                    .background(statusColor)
                    .border(1.dp, Color.Black.copy(alpha = 0.5f), CircleShape)
            )
            Spacer(Modifier.width(14.dp))
        }
        // Group members who are not guests get group settings; a private chat gets the call button
        // unless the peer is blocked, and a guest in a group gets neither.
        if (isGroup && !isGuest) {
            IconButton(onClick = { showGroupSettings.value = true }) { ComposableSingletonsChatScreenKt.groupSettingsIcon() }
        } else if (!isGroup && !blockedPeer) {
            IconButton(onClick = { viewModel.callHandler.startCall(targetLogin) }) { ComposableSingletonsChatScreenKt.callIcon() }
        }
    }
}

/**
 * LocalId keys let rows keep their state when new messages are inserted at index 0 of the list.
 */
private fun messageKey(m: MessageEntity): Any = m.localId

private fun messageListContent(
    messages: State<List<MessageEntity>>,
    highlightedMsgId: MutableState<Long?>,
    viewModel: MainViewModel,
    isChannel: Boolean,
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean,
    reactionsByTarget: Map<Long, List<MessageReaction>>,
    editedIds: Set<Long>,
    msgForAction: MutableState<MessageEntity?>,
    showReactionPicker: MutableState<Boolean>,
    mediaViewer: MutableState<Pair<Long, Int>?>,
    pendingScrollTargetId: MutableState<Long?>,
    nickMenuLogin: MutableState<String?>,
    nickMenuNickname: MutableState<String?>,
    showActionSheet: MutableState<Boolean>,
    replyingTo: MutableState<MessageEntity?>,
    lazyListScope: LazyListScope,
) {
    val messageList = messages.value
    // The list is read once per content build; each row indexes into that same snapshot, so count
    // and index always refer to the same list.
    lazyListScope.items(
        count = messageList.size,
        key = { index: Int -> messageKey(messageList[index]) },
    ) { index ->
        val msg: MessageEntity = messageList[index]
        messageItemContent(
            msg = msg, index = index, messages = messageList,
            highlightedMsgId = highlightedMsgId, viewModel = viewModel,
            isChannel = isChannel, isGuest = isGuest, isBanned = isBanned,
            blockedPeer = blockedPeer,
            reactionsByTarget = reactionsByTarget, editedIds = editedIds, msgForAction = msgForAction,
            showReactionPicker = showReactionPicker, mediaViewer = mediaViewer,
            pendingScrollTargetId = pendingScrollTargetId,
            nickMenuLogin = nickMenuLogin, nickMenuNickname = nickMenuNickname,
            showActionSheet = showActionSheet, replyingTo = replyingTo,
        )
    }
    // The footer item follows the messages and, in the reversed layout, appears above the oldest
    // loaded message.
    lazyListScope.item(content = ComposableSingletonsChatScreenKt.listFooterSpacer)
}

/**
 * Тонкая голубая линия по верхнему краю элемента.
 */
private fun DrawScope.drawTopLine() {
    drawLine(
        color = cyberBlue,
        start = Offset(0f, 0f),
        end = Offset(size.width, 0f),
        strokeWidth = 1.dp.toPx()
    )
}

/**
 * Дописывает эмодзи в конец текста поля ввода и закрывает панель эмодзи.
 */
private fun insertEmoji(
    emoji: String,
    textValue: MutableState<TextFieldValue>,
    showEmojiPicker: MutableState<Boolean>
) {
    textValue.value = TextFieldValue(
        text = textValue.value.text + emoji
    )
    showEmojiPicker.value = false
}

// Emoji buttons of the picker; a click inserts the emoji into the input.
@Composable
private fun FlowRowScope.EmojiButtons(
    emojis: List<String>,
    textValue: MutableState<TextFieldValue>,
    showEmojiPicker: MutableState<Boolean>
) {
    // Every emoji becomes a clickable text cell, and the FlowRow wraps them onto as many lines as
    // the width needs.
    emojis.forEach { emoji ->
        Text(
            emoji,
            modifier = Modifier
                .clickable { insertEmoji(emoji, textValue, showEmojiPicker) }
                .padding(4.dp),
            fontSize = 22.sp
        )
    }
}

// Thin divider line along the top edge of the input panel.
private fun DrawScope.drawCyberLine() {
    drawLine(
        color = cyberBorder.copy(alpha = 0.2f),
        start = Offset(0f, 0f),
        end = Offset(size.width, 0f),
        strokeWidth = 1.dp.toPx()
    )
}

@Composable
private fun AttachIcon(attachFullyBlocked: Boolean) {
    Icon(
        Icons.Default.AttachFile,
        "Прикрепить",
        tint = if (attachFullyBlocked) Color.Gray else cyberBlue
    )
}

@Composable
private fun SmileyIcon(showEmojiPicker: MutableState<Boolean>) {
    Icon(
        Icons.Default.SentimentSatisfiedAlt,
        "Смайлы",
        tint = if (readShowEmojiPicker(showEmojiPicker)) Color.Yellow else cyberBlue
    )
}

private fun sendMessage(
    viewModel: MainViewModel,
    targetLogin: String,
    textValue: MutableState<TextFieldValue>,
    replyingTo: MutableState<MessageEntity?>
) {
    // Blank drafts, including whitespace only, send nothing and keep the field and the reply
    // target unchanged.
    val currentText = readTextValue(textValue).text
    if (currentText.isNotBlank()) {
        val replyTarget = readReplyingTo(replyingTo)
        // The field and the reply target are cleared before dispatch, so a second Enter right
        // after finds empty text and sends nothing more.
        writeTextValue(textValue, TextFieldValue(""))
        writeReplyingTo(replyingTo, null)
        // A reply goes out as a complex message with no attachments so the reply target travels
        // with it; plain text without a reply uses the simple send.
        if (replyTarget != null) viewModel.sendComplexMessage(targetLogin, currentText, emptyList(), replyTarget)
        else viewModel.sendMessage(targetLogin, currentText)
    }
}

private fun onTextChanged(
    viewModel: MainViewModel,
    targetLogin: String,
    textValue: MutableState<TextFieldValue>,
    newValue: TextFieldValue
) {
    // Input longer than 2000 characters is ignored
    if (newValue.text.length <= 2000) {
        // Example: a paste that would make the text 2001 characters long is dropped as a whole,
        // and the field keeps its previous value.
        writeTextValue(textValue, newValue)
        // The typing notice is sent only while text is present, so erasing the last character
        // sends none.
        if (newValue.text.isNotEmpty()) {
            viewModel.sendTypingAction(targetLogin)
        }
    }
}

// Decoration of the input field: shows a hint while the text is empty.
@Composable
private fun MessagePlaceholder(textValue: MutableState<TextFieldValue>, inner: @Composable () -> Unit) {
    Box(
        modifier = Modifier.defaultMinSize(minHeight = 36.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The hint is drawn beneath the inner field instead of replacing it, so the caret stays
        // visible in an empty field.
        if (readTextValue(textValue).text.isEmpty()) {
            Text(
                "ВАШЕ СООБЩЕНИЕ... (Enter - отправить, Shift+Enter - новая строка)",
                color = Color.Gray,
                fontSize = 11.sp
            )
        }
        inner()
    }
}

// Кнопки действий над выбранным сообщением.
@Composable
private fun messageActionButtons(
    selectedMsg: MessageEntity,
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean,
    isMe: Boolean,
    isChannel: Boolean,
    viewModel: MainViewModel,
    isGroup: Boolean,
    isAdminRole: Boolean,
    showActionSheet: MutableState<Boolean>,
    msgForAction: MutableState<MessageEntity?>,
    showReactionPicker: MutableState<Boolean>,
    showForwardDialog: MutableState<Boolean>,
    showEditDialog: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The reaction entry appears only when canOpenReactionPicker allows it for this user and
        // this message.
        if (canOpenReactionPicker(isGuest, isBanned, blockedPeer, selectedMsg)) {
            TechButton("РЕАКЦИЯ", { onMessageActionSelected(selectedMsg, showActionSheet, isGuest, isBanned, blockedPeer, msgForAction, showReactionPicker) }, Modifier.fillMaxWidth(), Icons.Default.Favorite, cyberBlue.copy(alpha=0.2f))
            Spacer(Modifier.height(8.dp))
        }

        // Every message except system messages can be forwarded.
        if (selectedMsg.msgType != "system") {
            TechButton("ПЕРЕСЛАТЬ", { writeShowActionSheet(showActionSheet, false); writeShowForwardDialog(showForwardDialog, true) }, Modifier.fillMaxWidth(), Icons.AutoMirrored.Filled.Shortcut, cyberBlue.copy(alpha=0.2f))
            Spacer(Modifier.height(8.dp))
        }

        // Only one's own text or complex messages can be edited; other types such as media or
        // voice get no edit entry.
        if (isMe && (selectedMsg.msgType == "text" || selectedMsg.msgType == "complex")) {
            TechButton("РЕДАКТИРОВАТЬ", { writeShowActionSheet(showActionSheet, false); writeShowEditDialog(showEditDialog, true) }, Modifier.fillMaxWidth(), Icons.Default.Edit, cyberBlue.copy(alpha=0.2f))
            Spacer(Modifier.height(8.dp))
        }

        // Local deletion is hidden in channels; everywhere else it is offered for any message.
        if (!isChannel) {
            TechButton("УДАЛИТЬ У МЕНЯ", { viewModel.deleteMessage(selectedMsg, false); writeShowActionSheet(showActionSheet, false) }, Modifier.fillMaxWidth(), Icons.Default.Delete, Color.Red.copy(alpha=0.2f))
        }

        // Deleting for everyone is allowed for one's own messages, and in groups for owners,
        // admins and moderators on any message.
        if (isMe || (isGroup && isAdminRole)) {
            Spacer(Modifier.height(8.dp))
            TechButton("УДАЛИТЬ У ВСЕХ", { viewModel.deleteMessage(selectedMsg, true); writeShowActionSheet(showActionSheet, false) }, Modifier.fillMaxWidth(), Icons.Default.DeleteForever, Color.Red.copy(alpha=0.2f))
        }
    }
}

/**
 * Clears nickMenuLogin before navigating, so opening the chat closes the user menu as well.
 */
private fun openNickChat(viewModel: MainViewModel, nickLogin: String, nickMenuLogin: MutableState<String?>) {
    writeNickMenuLogin(nickMenuLogin, null)
    viewModel.openChatOrSearch(nickLogin)
}

// Action buttons of the user menu: open chat, copy login, and, depending on the user's state,
// proposing a ban or the admin ban/remove actions. Every action except opening the chat closes the menu.
@Composable
private fun chatActionButtons(viewModel: MainViewModel, nickLogin: String, isGuest: Boolean, isBanned: Boolean, targetLogin: String, isAdminRole: Boolean, nickMenuLogin: MutableState<String?>) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
        TechButton("ОТКРЫТЬ ЧАТ", { openNickChat(viewModel, nickLogin, nickMenuLogin) }, Modifier.fillMaxWidth(), androidx.compose.material.icons.Icons.Default.Chat, cyberBlue.copy(alpha = 0.2f))
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
        // The login is copied with its "@" prefix, the same form the menu shows under the name.
        TechButton("СКОПИРОВАТЬ LOGIN", { copyToClipboard("@$nickLogin"); writeNickMenuLogin(nickMenuLogin, null) }, Modifier.fillMaxWidth(), androidx.compose.material.icons.Icons.Default.ContentCopy, cyberBlue.copy(alpha = 0.2f))
        // The condition checks the viewer's own role in the chat, not the tapped user's role.
        if (!isGuest && !isBanned) {
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            TechButton("ПРЕДЛОЖИТЬ БАН", { viewModel.network.proposeGroupBan(targetLogin, nickLogin); writeNickMenuLogin(nickMenuLogin, null) }, Modifier.fillMaxWidth(), androidx.compose.material.icons.Icons.Default.Report, Color.Red.copy(alpha = 0.2f))
        }
        // Both admin actions name the chat (targetLogin) first and the tapped user second.
        if (isAdminRole) {
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            TechButton("ЗАБАНИТЬ", { viewModel.network.setUserRole(targetLogin, nickLogin, "ban"); writeNickMenuLogin(nickMenuLogin, null) }, Modifier.fillMaxWidth(), androidx.compose.material.icons.Icons.Default.Block, Color.Red.copy(alpha = 0.2f))
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
            TechButton("ВЫКИНУТЬ", { viewModel.network.removeFromGroup(targetLogin, nickLogin); writeNickMenuLogin(nickMenuLogin, null) }, Modifier.fillMaxWidth(), androidx.compose.material.icons.Icons.Default.PersonRemove, Color.Red.copy(alpha = 0.2f))
        }
    }
}

// Reaction picker grid: tapping an emoji reacts to the message and closes the picker.
@Composable
private fun ReactionEmojiGrid(
    viewModel: MainViewModel,
    reactMsg: MessageEntity,
    showReactionPicker: MutableState<Boolean>,
    msgForAction: MutableState<MessageEntity?>
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("РЕАКЦИЯ", color = cyberBlue, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
        // Chunked into rows of six and remembered, so the split happens once per composition of
        // the grid.
        val emojiRows = remember { ReactionEmojis.ALL.chunked(6) }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (row in emojiRows) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    for (emoji in row) {
                        // weight(1f) with a 1:1 aspect ratio makes every cell a square of equal
                        // width across the row.
                        Box(
                            Modifier.weight(1f).aspectRatio(1f).clip(CutCornerShape(6.dp))
                                .background(Color(0xFF1E1E1E))
                                .clickable {
                                    // Reacting closes the picker and clears the selection, ending
                                    // the whole action flow for this message.
                                    viewModel.reactToMessage(reactMsg, emoji)
                                    showReactionPicker.value = false
                                    msgForAction.value = null
                                },
                            contentAlignment = Alignment.Center
                        ) { Text(emoji, fontSize = 22.sp) }
                    }
                    // Fill remaining cells in partial row with empty spacers
                    repeat(6 - row.size) {
                        // Example: with 20 emojis the last row holds 2, and 4 empty weighted
                        // spacers keep those 2 cells the same size as in full rows.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

private fun readHasInitialScrolled(hasInitialScrolled: androidx.compose.runtime.MutableState<Boolean>): Boolean = hasInitialScrolled.value

private fun writeHasInitialScrolled(hasInitialScrolled: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    hasInitialScrolled.value = value
}

private fun readLastKnownMsgId(lastKnownMsgId: androidx.compose.runtime.MutableState<Long>): Long = lastKnownMsgId.value

private fun writeLastKnownMsgId(lastKnownMsgId: androidx.compose.runtime.MutableState<Long>, value: Long) {
    lastKnownMsgId.value = value
}

private fun readPendingVoicePath(pendingVoicePath: androidx.compose.runtime.MutableState<File?>): File? = pendingVoicePath.value

private fun writePendingVoicePath(pendingVoicePath: androidx.compose.runtime.MutableState<File?>, file: File?) {
    pendingVoicePath.value = file
}

private fun readMediaViewer(mediaViewer: androidx.compose.runtime.MutableState<Pair<Long, Int>?>): Pair<Long, Int>? = mediaViewer.value

fun writeMediaViewer(mediaViewer: androidx.compose.runtime.MutableState<Pair<Long, Int>?>, pair: Pair<Long, Int>?) {
    mediaViewer.value = pair
}

fun readLastSeenBuffer(lastSeenBuffer: androidx.compose.runtime.MutableState<MessageEntity?>): MessageEntity? = lastSeenBuffer.value

private fun writeLastSeenBuffer(lastSeenBuffer: androidx.compose.runtime.MutableState<MessageEntity?>, entity: MessageEntity?) {
    lastSeenBuffer.value = entity
}

private fun readCurrentContact(currentContact: androidx.compose.runtime.State<data.Contact?>): data.Contact? = currentContact.value

private fun readIgnoredBy(ignoredBy: androidx.compose.runtime.State<List<String>>): List<String> = ignoredBy.value

private fun readIgnoreContacts(ignoreContacts: androidx.compose.runtime.State<List<data.Contact>>): List<data.Contact> = ignoreContacts.value

private fun readPrivateWall(privateWall: androidx.compose.runtime.State<List<String>>): List<String> = privateWall.value

/**
 * Reactions need a positive serverId, the same id reactions are grouped by in ChatScreen; system
 * and call messages never take reactions, and guests, banned users and blocked peers cannot react.
 */
private fun canOpenReactionPicker(isGuest: Boolean, isBanned: Boolean, blockedPeer: Boolean, msg: MessageEntity): Boolean =
    !isGuest && !isBanned && !blockedPeer && msg.serverId > 0 && msg.msgType != "system" && msg.msgType != "call"

fun openReactionPicker(
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean,
    msgForAction: androidx.compose.runtime.MutableState<MessageEntity?>,
    showReactionPicker: androidx.compose.runtime.MutableState<Boolean>,
    msg: MessageEntity
) {
    // A call that fails the check leaves both holders unchanged, so nothing opens.
    if (!canOpenReactionPicker(isGuest, isBanned, blockedPeer, msg)) {
        return
    }
    writeMsgForAction(msgForAction, msg)
    writeShowReactionPicker(showReactionPicker, true)
}

private fun readMostRecentVisibleUnseenMsg(mostRecentVisibleUnseenMsg: androidx.compose.runtime.State<MessageEntity?>): MessageEntity? = mostRecentVisibleUnseenMsg.value

private fun trySendFiles(
    canAcceptMediaInput: Boolean,
    attachFullyBlocked: Boolean,
    isGroup: Boolean,
    canSendVoice: Boolean,
    canSendImage: Boolean,
    canSendVideo: Boolean,
    viewModel: MainViewModel,
    targetLogin: String,
    groupMediaBlockedMessage: androidx.compose.runtime.MutableState<String?>,
    showFileTooLargeDialog: androidx.compose.runtime.MutableState<Boolean>,
    textValue: androidx.compose.runtime.MutableState<TextFieldValue>,
    replyingTo: androidx.compose.runtime.MutableState<MessageEntity?>,
    files: List<File>
) {
    // When writing is not allowed the files are dropped silently, with no dialog.
    if (!canAcceptMediaInput) return
    if (attachFullyBlocked) {
        writeGroupMediaBlockedMessage(groupMediaBlockedMessage, "Медиафайлы запрещены в этой группе")
        return
    }
    // Only existing regular files are kept, so dropped folders are skipped; the
    // MAX_CHAT_ATTACHMENTS cap is applied before the size filter, so files past the cap are
    // ignored without notice.
    val existing = files.filter { it.exists() && it.isFile }.take(MAX_CHAT_ATTACHMENTS)
    if (existing.isEmpty()) return
    // 20 MB per-file limit
    val sized = existing.filter { it.length() <= MAX_CHAT_FILE_BYTES }
    // The size dialog is raised when any file was removed, but the files that fit are still sent.
    if (sized.size < existing.size) {
        writeShowFileTooLargeDialog(showFileTooLargeDialog, true)
    }
    if (sized.isEmpty()) return
    for (file in sized) {
        // The type check runs over all files before anything is sent, so one disallowed file stops
        // the whole batch and its message is shown.
        val blockMsg = groupMediaBlockMessage(determineFileType(file), isGroup, canSendVoice, canSendImage, canSendVideo)
        if (blockMsg != null) {
            writeGroupMediaBlockedMessage(groupMediaBlockedMessage, blockMsg)
            return
        }
    }
    val text = readTextValue(textValue).text
    // The current draft becomes the caption, a blank draft becomes null, and the reply target is
    // attached; the draft and the reply are cleared only after the send call.
    viewModel.sendComplexMessage(targetLogin, text.ifBlank { null }, sized, readReplyingTo(replyingTo))
    writeTextValue(textValue, TextFieldValue(""))
    writeReplyingTo(replyingTo, null)
}

private fun readIsDragOver(isDragOver: androidx.compose.runtime.MutableState<Boolean>): Boolean = isDragOver.value

private fun writeIsDragOver(isDragOver: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    isDragOver.value = value
}

private fun noopTextHandler(text: String) {
    // Intentionally does nothing.
}

private fun jumpToSearchResultAt(
    viewModel: MainViewModel,
    searchResults: androidx.compose.runtime.MutableState<List<MessageEntity>>,
    pendingScrollTargetId: androidx.compose.runtime.MutableState<Long?>,
    index: Int
) {
    // An empty result list or an out-of-range index returns without touching the scroll target.
    if (readSearchResults(searchResults).isEmpty() || index !in readSearchResults(searchResults).indices) {
        return
    }
    val targetMsg = readSearchResults(searchResults)[index]
    // A positive serverId is preferred as the scroll target id; a message without one falls back
    // to its localId.
    writePendingScrollTargetId(pendingScrollTargetId, targetMsg.serverId.takeIf { it > 0 } ?: targetMsg.localId)
    // The view model is given both ids, so it can locate the message with either one.
    viewModel.jumpToMessage(targetMsg.serverId, targetMsg.localId)
}

private fun lastSeenDisposeEffect(
    lastSeenBuffer: androidx.compose.runtime.MutableState<MessageEntity?>,
    viewModel: MainViewModel,
    scope: DisposableEffectScope
): DisposableEffectResult = LastSeenDisposeResult(lastSeenBuffer, viewModel)

/**
 * When the effect leaves composition, the chat is marked seen up to the last buffered message.
 * Nothing is sent if no message was buffered.
 */
private class LastSeenDisposeResult(
    private val lastSeenBuffer: androidx.compose.runtime.MutableState<MessageEntity?>,
    private val viewModel: MainViewModel
) : DisposableEffectResult {
    // Runs when the effect is disposed; a message still in the buffer after the 500 ms wait was
    // interrupted is reported here.
    override fun dispose() {
        val buf = readLastSeenBuffer(lastSeenBuffer)
        if (buf != null) {
            viewModel.markChatSeenProgress(buf)
        }
    }
}

private fun trySendPickedFiles(
    canAcceptMediaInput: Boolean,
    attachFullyBlocked: Boolean,
    isGroup: Boolean,
    canSendVoice: Boolean,
    canSendImage: Boolean,
    canSendVideo: Boolean,
    viewModel: MainViewModel,
    targetLogin: String,
    groupMediaBlockedMessage: androidx.compose.runtime.MutableState<String?>,
    showFileTooLargeDialog: androidx.compose.runtime.MutableState<Boolean>,
    textValue: androidx.compose.runtime.MutableState<TextFieldValue>,
    replyingTo: androidx.compose.runtime.MutableState<MessageEntity?>,
    files: List<File>
) {
    // Passes every argument through unchanged, so picker, drop and paste apply exactly the checks
    // of trySendFiles.
    trySendFiles(
        canAcceptMediaInput = canAcceptMediaInput,
        attachFullyBlocked = attachFullyBlocked,
        isGroup = isGroup,
        canSendVoice = canSendVoice,
        canSendImage = canSendImage,
        canSendVideo = canSendVideo,
        viewModel = viewModel,
        targetLogin = targetLogin,
        groupMediaBlockedMessage = groupMediaBlockedMessage,
        showFileTooLargeDialog = showFileTooLargeDialog,
        textValue = textValue,
        replyingTo = replyingTo,
        files = files
    )
}

@OptIn(ExperimentalComposeUiApi::class)
private fun canAcceptDrop(canAcceptDropLatest: androidx.compose.runtime.State<Boolean>, event: DragAndDropEvent): Boolean = canAcceptDropLatest.value

private fun updateSearchQuery(searchQuery: androidx.compose.runtime.MutableState<String>, query: String) {
    writeSearchQuery(searchQuery, query)
}

private fun nextSearchResult(
    jumpToSearchResult: (Int) -> Unit,
    currentSearchIndex: androidx.compose.runtime.MutableState<Int>,
    searchResults: androidx.compose.runtime.MutableState<List<MessageEntity>>
) {
    // Stops at the last result with no wrap-around; example: with 3 results and index 2 the call
    // does nothing.
    if (readCurrentSearchIndex(currentSearchIndex) < readSearchResults(searchResults).size - 1) {
        writeCurrentSearchIndex(currentSearchIndex, readCurrentSearchIndex(currentSearchIndex) + 1)
        jumpToSearchResult(readCurrentSearchIndex(currentSearchIndex))
    }
}

private fun previousSearchResult(
    jumpToSearchResult: (Int) -> Unit,
    currentSearchIndex: androidx.compose.runtime.MutableState<Int>
) {
    // Stops at the first result, so the index never goes below 0.
    if (readCurrentSearchIndex(currentSearchIndex) > 0) {
        writeCurrentSearchIndex(currentSearchIndex, readCurrentSearchIndex(currentSearchIndex) - 1)
        jumpToSearchResult(readCurrentSearchIndex(currentSearchIndex))
    }
}

// Dialog content shown when a picked file exceeds the upload size limit.
@Composable
private fun fileTooLargeContent(showFileTooLargeDialog: MutableState<Boolean>) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("ОШИБКА", color = Color.Red, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Spacer(modifier = Modifier.height(16.dp))
        Text("Размер файла превышает лимит.\nДопускаются файлы не более 20 МБ.", color = cyberText, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        Spacer(modifier = Modifier.height(24.dp))
        // Confirming only closes the dialog; the files that fit were already sent by trySendFiles.
        TechButton("ПОНЯТНО", { writeShowFileTooLargeDialog(showFileTooLargeDialog, false) }, Modifier.fillMaxWidth(), Icons.Default.Check, cyberBlue)
    }
}

// Dialog content shown when sending media to a group is not allowed.
@Composable
private fun groupMediaBlockedContent(blockedText: String, groupMediaBlockedMessage: MutableState<String?>) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("ОГРАНИЧЕНИЕ", color = Color(0xFFFFAA00), fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Spacer(modifier = Modifier.height(16.dp))
        Text(blockedText, color = cyberText, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        Spacer(modifier = Modifier.height(24.dp))
        // Writing null closes the dialog, because ChatScreen shows it only while a message text is
        // stored.
        TechButton("ПОНЯТНО", { writeGroupMediaBlockedMessage(groupMediaBlockedMessage, null) }, Modifier.fillMaxWidth(), Icons.Default.Check, cyberBlue)
    }
}

// Closes the action sheet and opens the reaction picker for the selected message.
private fun onMessageActionSelected(
    selectedMsg: data.MessageEntity,
    showActionSheet: MutableState<Boolean>,
    isGuest: Boolean,
    isBanned: Boolean,
    blockedPeer: Boolean,
    msgForAction: MutableState<data.MessageEntity?>,
    showReactionPicker: MutableState<Boolean>
) {
    // The sheet is closed first; the picker then opens only if canOpenReactionPicker passes, which
    // the sheet's button condition already ensured.
    writeShowActionSheet(showActionSheet, false)
    openReactionPicker(isGuest, isBanned, blockedPeer, msgForAction, showReactionPicker, selectedMsg)
}
