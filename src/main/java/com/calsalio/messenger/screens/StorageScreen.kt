/*
 * Renders the storage management screen. On entry it starts a storage scan, then shows a spinner
 * or a list made of an unlinked-files block, one row per chat and an empty notice, followed by a
 * per-chat settings dialog. StorageScreen reads everything from viewModel.storageManager:
 * isLoading, orphanSize, orphanCount and chats decide what is drawn. Three remembered state
 * holders (dialog visibility, chosen chat id and chosen chat name) are handed to the row builder
 * and read by the dialog. In the dialog, a limit choice goes to viewModel.updateChatSizeLimit, and
 * one-off cleanups run manager.clearChatItems on the view model's scope.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.cyberBlue as CyberBlue
import com.calsalio.messenger.cyberBorder as CyberBorder
import com.calsalio.messenger.CyberDialogContainer
import com.calsalio.messenger.cyberText as CyberText
import com.calsalio.messenger.MainViewModel
import com.calsalio.messenger.TechButton
import com.calsalio.messenger.TechHeader
import kotlinx.coroutines.launch
import utils.ChatStorageSummary
import utils.clearChatItems
import utils.humanFileSize

@Composable
fun StorageScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // All later reads of isLoading, orphanSize, orphanCount and chats go through this manager
    // during composition, so the screen redraws from whatever the manager's state currently holds.
    val manager = viewModel.storageManager
    // Each holder is kept both as a MutableState object and as a delegated var below. The objects
    // are passed to StorageItemContent, and the vars are used by the dialog, so both sides see the
    // same state.
    val showDialogState = remember { mutableStateOf(false) }
    val selectedChatIdState = remember { mutableStateOf<String?>(null) }
    val selectedChatNameState = remember { mutableStateOf("") }
    var showDialog by showDialogState
    var selectedChatId by selectedChatIdState
    var selectedChatName by selectedChatNameState

    // Запускаем сканирование при входе
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once when the screen enters composition and is not
        // restarted by recomposition, so the scan starts once per visit.
        manager.scanStorage()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TechHeader(title = "ХРАНИЛИЩЕ", onBack = onBack)
        
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(24.dp)
                .widthIn(max = 450.dp)
                .align(Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // While loading, the whole list, including the unlinked-files block, is replaced by a
            // centered spinner.
            if (manager.isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CyberBlue)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // --- БЛОК ОСИРОТЕВШИХ ФАЙЛОВ (ОРФАНЫ) ---
                    if (manager.orphanSize > 0) {
                        item {
                            OrphanItem(
                                size = humanFileSize(manager.orphanSize),
                                count = manager.orphanCount,
                                onClean = { manager.clearOrphans() }
                            )
                        }
                        // The divider exists only together with the unlinked-files block, so it
                        // never appears when orphanSize is 0.
                        item(content = ComposableSingletonsStorageScreenKt.spacedDividerItem)
                    }

                    item(content = ComposableSingletonsStorageScreenKt.dataHeaderItem)

                    // Built once per list composition from the current chats list; it receives the
                    // state holders themselves rather than snapshots of their values.
                    val storageRow = StorageItemContent(manager.chats, selectedChatIdState, selectedChatNameState, showDialogState)

                    // Rows are keyed by chatId, so rows keep their identity when the list is
                    // rescanned or reordered. Duplicate chatIds would break the LazyColumn key
                    // rule.
                    items(
                        count = manager.chats.size,
                        key = StorageItemKey({ it.chatId }, manager.chats),
                        contentType = StorageItemContentType({ null }, manager.chats),
                        itemContent = { storageRow(this, it) }
                    )

                    // The empty notice appears only when there are no chats and orphanSize is
                    // exactly zero; chats with zero files still count as content.
                    if (manager.chats.isEmpty() && manager.orphanSize == 0L) {
                        item(content = ComposableSingletonsStorageScreenKt.emptyStorageItem)
                    }
                }
            }
        }
    }

    // --- ДИАЛОГ УПРАВЛЕНИЯ ЧАТОМ ---
    if (showDialog && selectedChatId != null) {
        // The chat is looked up again by id on each recomposition. If a rescan dropped it,
        // currentItem is null and the limit picker starts at 0, which is the off choice.
        val currentItem = manager.chats.find { it.chatId == selectedChatId }
        // Локальный стейт для мгновенной реакции кнопок выбора
        var currentLimit by remember { mutableIntStateOf(currentItem?.sizeLimit ?: 0) }

        CyberDialogContainer(onDismissRequest = { showDialog = false }) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("НАСТРОЙКИ: $selectedChatName".uppercase(), color = CyberBlue, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(16.dp))
                
                // Секция авто-очистки (квоты)
                Text("АВТООЧИСТКА (ЛИМИТ)", color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(8.dp))
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Limits are in megabytes, and 0 means no automatic cleanup. This matches
                    // ChatStorageItem, which treats sizeLimit 0 as unlimited.
                    val limits = listOf(0 to "ВЫКЛ", 100 to "100MB", 200 to "200MB", 500 to "500MB")
                    // On a tap, the local currentLimit is set first so the highlight moves at
                    // once, without waiting for manager.chats to reflect the saved value. The !!
                    // relies on the dialog only being drawn while selectedChatId is non-null.
                    limits.forEach { (limitVal, label) ->
                        val isSelected = currentLimit == limitVal
                        TextButton(
                            onClick = {
                                currentLimit = limitVal
                                viewModel.updateChatSizeLimit(selectedChatId!!, limitVal)
                            },
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = if(isSelected) CyberBlue.copy(alpha = 0.2f) else Color.Transparent
                            ),
                            border = if(isSelected) BorderStroke(1.dp, CyberBlue) else null
                        ) {
                            Text(label, color = if(isSelected) CyberBlue else Color.Gray, fontSize = 12.sp)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(CyberBorder.copy(alpha = 0.3f)))
                Spacer(Modifier.height(16.dp))

                // Кнопки разовой очистки
                // The messages go with their files; files that other messages still use stay.
                val clearItems = { days: Int ->
                    val chatId = selectedChatId!!
                    viewModel.scope.launch { manager.clearChatItems(days, chatId) }
                    showDialog = false
                }
                TechButton("СТАРШЕ 7 ДНЕЙ", { clearItems(7) }, Modifier.fillMaxWidth(), Icons.Default.History, Color(0xFF4CAF50))
                Spacer(Modifier.height(12.dp))
                TechButton("СТАРШЕ 30 ДНЕЙ", { clearItems(30) }, Modifier.fillMaxWidth(), Icons.AutoMirrored.Filled.EventNote, Color(0xFFFFA500))
                Spacer(Modifier.height(12.dp))
                // Passing 0 days makes this the delete-all choice; the 7 and 30 buttons above only
                // pass a larger age through the same clearItems path.
                TechButton("УДАЛИТЬ ВСЁ", { clearItems(0) }, Modifier.fillMaxWidth(), Icons.Default.DeleteForever, Color.Red)
                Spacer(Modifier.height(12.dp))
                // Closing only hides the dialog. A limit already picked above has been sent to
                // updateChatSizeLimit, so closing does not undo it.
                TechButton("ЗАКРЫТЬ", { showDialog = false }, Modifier.fillMaxWidth(), Icons.Default.Close, Color.DarkGray)
            }
        }
    }
}

/**
 * Stateless row for the unlinked-files block. The caller formats the byte size and supplies
 * onClean, which StorageScreen wires to manager.clearOrphans.
 */
@Composable
fun OrphanItem(size: String, count: Int, onClean: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(CutCornerShape(bottomEnd = 16.dp))
            .background(Color(0xFF150505))
            .border(1.dp, Color.Red.copy(alpha = 0.5f), CutCornerShape(bottomEnd = 16.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text("СИСТЕМНЫЙ КЭШ", color = Color.Red, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text("$count файлов без привязки", color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(size, color = CyberText, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(12.dp))
            IconButton(onClick = onClean, content = ComposableSingletonsStorageScreenKt.clearIcon)
        }
    }
}

/**
 * Stateless chat row. The size text arrives preformatted, while the limit check works on raw bytes
 * from item.totalSize.
 */
@Composable
fun ChatStorageItem(item: ChatStorageSummary, formattedSize: String, onOpenSettings: () -> Unit) {
    // Проверка лимита для подсветки
    val limitBytes = item.sizeLimit * 1024L * 1024L
    // sizeLimit is in megabytes and is converted to bytes before comparing. For example, a limit
    // of 100 gives 100 * 1024 * 1024 = 104,857,600 bytes, so a chat holding 150 MB is flagged. The
    // sizeLimit > 0 guard keeps a 0 limit from flagging every non-empty chat.
    val isLimitExceeded = item.sizeLimit > 0 && item.totalSize > limitBytes

    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(CutCornerShape(bottomEnd = 12.dp))
            .background(Color(0xFF0A1018))
            .border(1.dp, if (isLimitExceeded) Color.Red.copy(alpha = 0.5f) else CyberBorder.copy(alpha = 0.3f), CutCornerShape(bottomEnd = 12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The group flag picks both the prefix and the name color, so group and personal chats
            // differ in two ways.
            val prefix = if (item.isGroup) "👥 " else "👤 "
            Text(
                text = "$prefix${item.name.uppercase()}",
                color = if (item.isGroup) Color(0xFFFFD700) else CyberBlue,
                fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Text("${item.fileCount} медиа-файлов", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = formattedSize,
                color = if (isLimitExceeded) Color.Red else CyberText,
                fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
            )
            // This uses the same 0-means-off rule as the limit check, so a row shows a limit
            // exactly when it can be exceeded.
            if (item.sizeLimit > 0) {
                Text(
                    text = "Лимит: ${item.sizeLimit} MB",
                    color = Color.Gray,
                    fontSize = 10.sp, fontFamily = FontFamily.Monospace
                )
            } else {
                Text("Без лимита", color = Color.DarkGray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
        }
        
        Spacer(Modifier.width(8.dp))
        IconButton(onClick = onOpenSettings, modifier = Modifier.size(36.dp), content = ComposableSingletonsStorageScreenKt.settingsIcon)
    }
}
