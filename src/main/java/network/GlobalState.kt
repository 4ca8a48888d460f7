/*
 * Holds process-wide shared state in one singleton: Compose-observable login and uploads
 * directory, a flow for the open chat id, and plain fields.
 */
package network

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

object GlobalState {
    val currentOpenChatId = MutableStateFlow("")
    var myLogin by mutableStateOf("")
    var uploadsDir by mutableStateOf<File?>(null)
    @Volatile var isAppInForeground = true
    const val AppVer = "0.32"
    var hwId: String = "unknown"
}
