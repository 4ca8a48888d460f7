/*
 * Wraps the media player state: opening a local file only once it exists as a regular file, and
 * labelling player errors for logs.
 */
package com.calsalio.messenger.components

import io.github.kdroidfilter.composemediaplayer.InitialPlayerState
import io.github.kdroidfilter.composemediaplayer.VideoPlayerError
import io.github.kdroidfilter.composemediaplayer.VideoPlayerState
import java.io.File
import network.Log

private const val TAG = "VideoPlayer"

/**
 * Exposes the private tag so other files log under the same name.
 */
const val VIDEO_PLAYER_TAG = TAG

fun VideoPlayerState.openLocalPath(path: String, autoPlay: Boolean = true) {
    val file = File(path)
    val abs = file.absolutePath
    val init = if (autoPlay) InitialPlayerState.PLAY else InitialPlayerState.PAUSE
    Log.d(TAG, "openLocalPath play=$autoPlay exists=${file.exists()} size=${file.length()} readable=${file.canRead()} path=$abs")
    // A missing path or a directory is only logged; nothing is opened and the caller gets no error
    // back.
    if (!file.exists() || !file.isFile) {
        Log.e(TAG, "cannot open, missing file: $abs")
        return
    }
    openUri(abs, init)
    Log.d(TAG, "openUri dispatched")
}

fun VideoPlayerError.describe(): String = when (this) {
    is VideoPlayerError.CodecError -> "CodecError: $message"
    is VideoPlayerError.NetworkError -> "NetworkError: $message"
    is VideoPlayerError.SourceError -> "SourceError: $message"
    is VideoPlayerError.UnknownError -> "UnknownError: $message"
}
