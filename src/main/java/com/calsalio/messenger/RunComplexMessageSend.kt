package com.calsalio.messenger

import data.MessageEntity
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref
import network.GlobalState
import network.PendingFileUpload
import utils.ComplexPayload
import utils.FileData
import utils.MessagePreviewHelper
import utils.PayloadHelper
import utils.ReplyData
import utils.compressImage
import utils.compressVideo
import utils.determineFileType
import utils.shouldCompressVideo

/**
 * Unified handler for Complex Messages (Text + Multiple Attachments).
 * Stores the message locally, compresses the attachments while reporting progress,
 * updates the stored payload and then uploads the files.
 */
internal suspend fun MainViewModel.runComplexMessageSend(
    files: List<File>,
    replyTo: MessageEntity?,
    text: String?,
    target: String
) {
    // Captured once so the message row and the contact preview share the same timestamp.
    val ts = System.currentTimeMillis()

    // 1. Build PendingFileUpload list, copying the original files into the uploads dir
    val initialUploads = ArrayList<PendingFileUpload>()
    for ((i, f) in files.withIndex()) {
        // Missing files are skipped silently, so the payload may list fewer files than were passed
        // in.
        if (!f.exists()) continue
        val type = determineFileType(f)
        // Name is prefixed with the current time and the file's place in the list, so two
        // attachments sharing a name do not land on the same upload file.
        val newServerName = "${System.currentTimeMillis()}_${i}_${f.name}"
        val targetFile = File(GlobalState.uploadsDir, newServerName)
        // Copy only when the file is not already at its upload location, since copying a file onto
        // itself with overwrite would fail or truncate it.
        if (f.absolutePath != targetFile.absolutePath) {
            f.copyTo(targetFile, overwrite = true)
        }
        initialUploads.add(PendingFileUpload(FileData(newServerName, type), targetFile))
    }

    // 2. Build the temporary ComplexPayload from the uncompressed files
    val replyDataToSend = replyTo?.let {
        var replyFileName: String? = null
        var replyFileType = "text"

        // For a complex parent, the reply preview uses only the first attached file; a parent
        // payload that does not parse or has no files leaves the reply as plain text.
        if (it.msgType == "complex") {
            val parentPayload = PayloadHelper.fromJson(it.text.trim())
            if (!parentPayload?.files.isNullOrEmpty()) {
                replyFileName = parentPayload!!.files!![0].name
                replyFileType = parentPayload.files[0].type
            }
        } else if (it.msgType != "text") {
            replyFileName = it.text.trim()
            replyFileType = it.msgType
        }

        val cleanTextContent = MessagePreviewHelper.getCleanContent(it.msgType, it.text)
        // Locally stored messages use the sender "Me", so the reply carries the real login
        // instead.
        ReplyData(it.serverId, it.nickname, cleanTextContent.trim(), replyFileName, if (it.sender == "Me") GlobalState.myLogin else it.sender, replyFileType)
    }

    val initialComplex = ComplexPayload(
        text = text?.trim(),
        reply = replyDataToSend,
        files = initialUploads.map { it.data }
    )
    val initialJsonPayload = PayloadHelper.toJson(initialComplex)

    // 3. Single DB insert — insert BEFORE compressing so the DB already has a record
    val localMsg = MessageEntity(
        chatId = target,
        sender = "Me",
        nickname = getCurrentNickname(),
        text = initialJsonPayload, // tmp payload, updated after compression
        timestamp = ts,
        status = 4,
        msgType = "complex",
        attachPath = "COMPRESSING_0"
    )

    // The generated id ties every later progress, payload and upload update to this row.
    val realLocalId = dao.insertMessage(localMsg)

    // The preview is built from the uncompressed payload; only file names change after
    // compression, so it is not regenerated.
    val previewText = MessagePreviewHelper.generate("complex", initialJsonPayload, true, "", false)
    dao.updateContactPreviewUnread(target, previewText, ts, 0)

    // 4. Compress all files with real-time progress
    val finalUploads = ArrayList<PendingFileUpload>()
    // Floor of 1 keeps the progress division below from dividing by zero when no file survived the
    // existence check; with an empty list the loop never reports anyway.
    val totalCount = initialUploads.size.coerceAtLeast(1)
    // Mutex-protected progress state: the coroutine-based callbacks run concurrently
    // with the main loop, so plain mutable vars would be miscomputed without locking.
    val progressMutex = Mutex()
    val lastReportedPercent = Ref.IntRef().apply { element = -1 }

    for ((index, item) in initialUploads.withIndex()) {
        val originalFile = item.file
        val type = item.data.type

        val baseName = item.data.name.substringBeforeLast(".")

        when (type) {
            "video" -> {
                val shouldCompress = shouldCompressVideo(originalFile)

                if (shouldCompress) {
                    val outputFile = File(GlobalState.uploadsDir, "video_$baseName.mp4")

                    // Update progress during compression
                    val success = compressVideo(originalFile, outputFile, onProgress = { progress ->
                        // Convert file progress (0-1) to global progress
                        // Launched because the callback itself cannot suspend
                        scope.launch {
                            VideoCompressProgressReporter(index, progress, totalCount, progressMutex, lastReportedPercent, this@runComplexMessageSend, realLocalId).execute()
                        }
                    })

                    if (success) {
                        // The compressed output replaces the copy in the uploads dir; the caller's
                        // original file was copied earlier and is untouched unless it already
                        // lived there.
                        originalFile.delete()
                        finalUploads.add(PendingFileUpload(FileData(outputFile.name, type), outputFile))
                    } else {
                        // Compression failed → use original
                        reportCompressProgress(index, totalCount, 1f, progressMutex, lastReportedPercent, realLocalId)
                        finalUploads.add(item)
                    }
                } else {
                    // No compression needed
                    reportCompressProgress(index, totalCount, 1f, progressMutex, lastReportedPercent, realLocalId)
                    finalUploads.add(item)
                }
            }
            "image" -> {
                val originalSize = originalFile.length()
                // Images of 800 KB or less are sent as-is.
                val shouldCompress = originalSize > 800 * 1024 // >800KB

                if (shouldCompress) {
                    val outputFile = File(GlobalState.uploadsDir, "image_$baseName.jpg")

                    // Update progress during compression
                    val success = compressImage(originalFile, outputFile, onProgress = { progress ->
                        // Convert file progress (0-1) to global progress
                        // Launched because the callback itself cannot suspend
                        scope.launch {
                            ImageCompressProgressReporter(index, progress, totalCount, progressMutex, lastReportedPercent, this@runComplexMessageSend, realLocalId).execute()
                        }
                    })

                    if (success) {
                        originalFile.delete()
                        finalUploads.add(PendingFileUpload(FileData(outputFile.name, type), outputFile))
                    } else {
                        // Compression failed → use original
                        reportCompressProgress(index, totalCount, 1f, progressMutex, lastReportedPercent, realLocalId)
                        finalUploads.add(item)
                    }
                } else {
                    // Image too small, no compression needed
                    reportCompressProgress(index, totalCount, 1f, progressMutex, lastReportedPercent, realLocalId)
                    finalUploads.add(item)
                }
            }
            else -> {
                reportCompressProgress(index, totalCount, 1f, progressMutex, lastReportedPercent, realLocalId)
                finalUploads.add(item)
            }
        }
    }

    // 5. Build the final payload from the processed files and update the DB
    val finalComplex = initialComplex.copy(files = finalUploads.map { it.data })
    val finalJsonPayload = PayloadHelper.toJson(finalComplex)
    // Must run after every file is processed so the stored payload names the files actually
    // uploaded.
    dao.updateMessageForUpload(realLocalId, finalJsonPayload)

    // 6. Upload the files
    network.uploadFilesAndCheck(target, finalUploads, realLocalId)
}

/**
 * Progress of one file mapped onto the whole message and written to the row's attachPath.
 */
internal suspend fun MainViewModel.reportCompressProgress(
    index: Int,
    totalCount: Int,
    fileProgress: Float,
    progressMutex: Mutex,
    lastReportedPercent: Ref.IntRef,
    realLocalId: Long
) {
    progressMutex.withLock {
        // Each file owns an equal slice of the bar: with 4 files, index 2 at 0.5 gives (2 +
        // 0.5) / 4 = 0.625, written as COMPRESSING_62.
        val globalProgress = (index + fileProgress.coerceIn(0f, 1f)) / totalCount
        val percent = (globalProgress * 100).toInt().coerceIn(0, 100)
        // Launched callbacks can finish out of order, so only a strictly higher percent is
        // stored; the stored value never moves backwards and repeats skip the DB write.
        if (percent > lastReportedPercent.element) {
            lastReportedPercent.element = percent
            dao.updateAttachmentPathById(realLocalId, "COMPRESSING_$percent")
        }
    }
}
