// Stand-in for io.github.kdroidfilter:composemediaplayer, which no registry here serves: only the
// error and start-state types the program names.
package io.github.kdroidfilter.composemediaplayer

enum class InitialPlayerState { PLAY, PAUSE }

sealed class VideoPlayerError {
    data class CodecError(val message: String) : VideoPlayerError()
    data class NetworkError(val message: String) : VideoPlayerError()
    data class SourceError(val message: String) : VideoPlayerError()
    data class UnknownError(val message: String) : VideoPlayerError()
}
