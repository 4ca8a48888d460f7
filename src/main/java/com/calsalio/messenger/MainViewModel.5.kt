package com.calsalio.messenger

import com.calsalio.messenger.components.AudioPlayer
import com.calsalio.messenger.components.AudioRecorder
import data.AppDatabase
import data.MessageEntity
import data.MessageReaction
import data.MessengerDao
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import network.GlobalState
import network.NetworkClient

class MainViewModel {
    /**
     * SupervisorJob keeps one failing launched job from cancelling the scope and the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val dao: MessengerDao = AppDatabase.getDatabase().dao()
    val network: NetworkClient

    fun sendVoiceMessage(target: String, file: File) {
        // The timestamp is taken on the calling thread, before the IO work is queued.
        val timestamp = System.currentTimeMillis()
        val fName = file.name

        scope.launch(Dispatchers.IO) {
            val entity = MessageEntity(chatId = target, sender = "Me", senderName = currentNickname, text = fName, timestamp = timestamp, status = 0, msgType = "voice", fileName = fName, isMine = true)
            // The local row id is passed to sendFile so the upload can be matched to this row.
            val localId = dao.insertMessage(entity)

            // Обновляем превью контакта
            val previewText = utils.MessagePreviewHelper.generate("voice", fName, true, "", false)
            updateContactPreview(target, previewText, timestamp)

            network.sendFile(target, file, fName, "voice", localId)
        }
    }

    private var audioRecorder: AudioRecorder? = null
    private var audioPlayer: AudioPlayer? = null
    private var currentRecordFile: File? = null

    private var playerTimerJob: Job? = null

    private var recordTimerJob: Job? = null

    fun sendVoiceMessageEx(file: File, targetLogin: String, replyTo: MessageEntity? = null) {
        // Replies go through the complex-message path. Plain voice messages do not.
        if (replyTo != null) {
            sendComplexMessage(targetLogin, null, listOf(file), replyTo)
        } else {
            sendVoiceMessage(targetLogin, file)
        }
    }

    fun forwardMessage(originalMsg: MessageEntity, targetLogins: List<String>) {
        scope.launch(Dispatchers.IO) {
            forwardMessageJob(originalMsg, targetLogins, this@MainViewModel)
        }
    }

    fun editMessage(originalMsg: MessageEntity, newText: String) {
        scope.launch(Dispatchers.IO) {
            editMessageJob(newText, originalMsg, this@MainViewModel)
        }
    }

    // Удаление
    fun deleteMessage(originalMsg: MessageEntity, forEveryone: Boolean) {
        scope.launch(Dispatchers.IO) {
            deleteMessageJob(originalMsg, forEveryone, this@MainViewModel)
        }
    }

    // --- REACTIONS ---
    /**
     * Реакция на сообщение.
     * Переключение делается локально сразу, а синхронизация идёт через скрытое системное сообщение.
     */
    fun reactToMessage(originalMsg: MessageEntity, emoji: String) {
        // Реакции доступны только на реальные сообщения (с сервер-ID).
        if (originalMsg.serverId <= 0) return
        // Не позволяем реагировать на системные/звонковые сообщения.
        if (originalMsg.msgType == "system" || originalMsg.msgType == "call") return
        // Только разрешённые эмодзи.
        if (!utils.ReactionEmojis.isAllowed(emoji)) return

        scope.launch(Dispatchers.IO) {
            val targetId = originalMsg.serverId
            val chatId = originalMsg.chatId
            val me = "Me"

            // 1) Мгновенно обновляем UI (локальная реакция)
            val current = dao.getMyReaction(targetId, me)
            // Toggle rule: an empty emoji clears the reaction, and picking the emoji already set
            // clears it too. Otherwise the new emoji replaces the old one. With 👍 set, tapping 👍
            // gives "" and tapping ❤ gives ❤.
            val newEmoji = when {
                emoji.isEmpty() -> ""
                current?.emoji == emoji -> ""
                else -> emoji
            }
            // The local event is applied with server id 0L before the server confirms it, so the
            // UI updates at once.
            dao.applyReactionEvent(targetId, chatId, me, newEmoji, 0L)

            // 2) Через сервер ретранслируем скрытое «системное» сообщение с типом reaction.
            val payload = utils.ReactionPayload(targetId, newEmoji)
            val cmdMsg = MessageEntity(
                chatId = chatId,
                sender = me,
                senderName = "System",
                text = utils.ActionHelper.reactionToJson(payload),
                timestamp = System.currentTimeMillis(),
                status = 0,
                msgType = "reaction",
                isMine = true,
                isQueued = true
            )
            // The command is stored as queued before sending, so the reaction event is kept
            // locally even if the send does not go through now.
            dao.insertMessageAndSetId(cmdMsg)
            network.sendMessage(cmdMsg)
        }
    }

    /** Поток реакций для chatId (обновляется при изменении таблицы). */
    fun observeReactionsForChat(chatId: String): Flow<List<MessageReaction>> =
        dao.observeReactionsForChat(chatId)

    /**
     * Однократное «согревание» кэша реакций из скрытых system-сообщений,
     * если кэш пуст.
     */
    suspend fun rebuildReactionsCacheIfEmpty() {
        // This runs only when the reaction table is empty, so replaying events never doubles up
        // existing rows.
        if (dao.countReactions() > 0) return
        val events = dao.getAllReactionSystemMessages()
        for (m in events) {
            // Payloads that fail to parse are skipped and do not stop the rebuild.
            val p = utils.ActionHelper.reactionFromJson(m.text) ?: continue
            if (p.targetId > 0) {
                // Events are replayed in the order the DAO returns them, and each one carries its
                // own server id.
                dao.applyReactionEvent(p.targetId, m.chatId, m.sender, p.emoji, m.serverId)
            }
        }
    }

    // --- VOICE INTERACTION FUNCTIONS ---

    fun startRecording(currentTarget: String) {
        try {
            // Playback is stopped before recording starts, so the two never run at once.
            stopAudio() // Остановить проигрывание
            recordTimerJob?.cancel()

            val name = "voice_${System.currentTimeMillis()}.m4a"
            val file = File(GlobalState.uploadsDir, name)
            currentRecordFile = file

            val recorder = AudioRecorder()
            recorder.start(file)
            audioRecorder = recorder

            isRecording = true
            recordingDuration = 0L

            recordTimerJob = scope.launch {
                val start = System.currentTimeMillis()
                // The loop also ends once isRecording turns false, not only on cancel. It updates
                // about every 100 ms.
                while (isActive && isRecording) {
                    recordingDuration = System.currentTimeMillis() - start
                    delay(100)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            isRecording = false
        }
    }

    fun stopRecording(): File? {
        recordTimerJob?.cancel()
        recordTimerJob = null
        // The timer is cancelled first so the duration is frozen before it is read. Calling this
        // while not recording returns null.
        if (!isRecording) return null
        try {
            audioRecorder?.stop()
            audioRecorder = null
        } catch (e: Exception) {}
        isRecording = false

        val file = currentRecordFile
        val duration = recordingDuration

        // Check if file exists and is long enough (> 0.5s)
        val result = if (file != null && file.exists() && duration > 500) file else null
        currentRecordFile = null
        recordingDuration = 0L
        return result
    }

    fun retryFailedDownload(msg: MessageEntity) {
        network.retryDownload(msg)
    }

    fun playVoice(msgLocalId: Long, filePath: String) {
        // Убиваем видео, если было (взаимоисключение)
        videoManager.stopCurrent()
        stopAudio() // Стоп предыдущему аудио

        val file = File(filePath)
        // A missing file ends the call after the previous playback has already been stopped.
        if (!file.exists()) return

        try {
            currentPlayingMsgId = msgLocalId
            currentPlayingFileName = file.name

            val player = AudioPlayer(file)
            player.play({ progress, current, total ->
                playerProgress = progress
                playerCurrentTime = current
                playerTotalDuration = total
            }, {
                // On Complete
                stopAudio()
            })
            audioPlayer = player
        } catch (e: Exception) {
            e.printStackTrace()
            stopAudio()
        }
    }

    fun stopAudio() {
        try {
            audioPlayer?.stop()
            audioPlayer = null
        } catch (e: Exception) {}

        currentPlayingMsgId = null
        currentPlayingFileName = null
        playerProgress = 0f
        playerCurrentTime = 0L
        playerTotalDuration = 0L
        playerTimerJob?.cancel()
    }
}
