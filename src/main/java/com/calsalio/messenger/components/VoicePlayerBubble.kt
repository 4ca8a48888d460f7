/*
 * Renders a voice-message row in Compose: a square action button on the left, and on the right an
 * optional file-name line with a save icon, a tappable fixed-shape waveform, and a "current /
 * total" timer. All playback state (playing, loading, progress, times) comes from the caller, and
 * taps go back out only through the callbacks: play, seek with a 0..1 ratio, save, and retry
 * download. `formatDuration` produces both timer strings. While loading or after a download error,
 * the right side is dimmed and seeking is switched off.
 */
package com.calsalio.messenger.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsalio.messenger.cyberBlue as CyberBlue
import kotlin.math.abs
import kotlin.math.sin

/**
 * Форматирует длительность в строку формата ММ:СС
 */
fun formatDuration(durationMillis: Long): String {
    // Uses integer division on whole seconds, and minutes are not wrapped into hours. For example,
    // 125000 ms is 125 s, which gives "02:05", and 3725000 ms gives "62:05".
    val seconds = (durationMillis / 1000) % 60
    val minutes = (durationMillis / 1000) / 60
    return "%02d:%02d".format(minutes, seconds)
}

/**
 * Универсальный голосовой пузырек
 *
 * @param fileName - Имя файла (если не пустое и не начинается с "voice_" - показываем)
 * @param onSaveAs - Callback нажатия на иконку "Сохранить"
 * @param isDownloadError - Ошибка загрузки аудио
 * @param onDownloadClick - Callback повторной загрузки
 */
@Composable
fun VoicePlayerBubble(
    fileName: String,
    isPlaying: Boolean,
    isLoading: Boolean,
    progress: Float,
    currentTimeMillis: Long,
    totalDurationMillis: Long,
    onPlayClick: () -> Unit,
    onSeek: (Float) -> Unit,
    onSaveAs: () -> Unit,
    timestampContent: @Composable () -> Unit = ComposableSingletonsVoicePlayerBubbleKt.emptyTimestampContent,
    isDownloadError: Boolean = false,
    onDownloadClick: (() -> Unit)? = null
) {
    val currentTime = formatDuration(currentTimeMillis)
    // A zero or negative total, meaning the length is not yet known, shows as "--:--" instead of
    // "00:00".
    val totalDuration = if (totalDurationMillis > 0) formatDuration(totalDurationMillis) else "--:--"

    // Обрабатываем имя файла - убираем timestamp префикс и обрезаем если длинное
    val displayFileName = remember(fileName) {
        // Returning null hides the whole name-and-save row. This happens for empty names and for
        // names starting with "voice_". The "voice_" check runs on the raw name, before the prefix
        // is stripped.
        if (fileName.isNotEmpty() && !fileName.startsWith("voice_")) {
            // Because of `remember(fileName)`, this cleanup runs only when `fileName` changes. For
            // example, "12_34_memo.final.ogg" loses every leading digits-underscore group, giving
            // "memo.final.ogg", and then only its last extension, giving "memo.final". A name with
            // no dot is kept whole. Longer names are cut to 30 characters plus "...", which is 33
            // in total.
            var name = fileName
            // Убираем timestamp префикс (например, "123456789_" или "1770813433801_")
            name = name.replaceFirst(Regex("^(\\d+_)+"), "")
            // Убираем расширение
            name = name.substringBeforeLast(".")
            // Обрезаем если больше 30 символов
            if (name.length > 30) name.take(30) + "..." else name
        } else {
            null
        }
    }

    // The bubble has a fixed width of 260dp, and the right column takes whatever the 38dp button
    // and the 10dp spacer leave.
    Row(
        modifier = Modifier.width(260.dp).padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Если isDownloadError и onDownloadClick задан - показываем кнопку повторной загрузки
        val showRetryButton = isDownloadError && onDownloadClick != null
        // Аудио недоступно: загружается или ошибка загрузки
        val mediaUnavailable = isLoading || isDownloadError

        // Кнопка Play/Stop или Retry
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(CyberBlue.copy(alpha = 0.2f), CutCornerShape(8.dp))
                .border(1.dp, CyberBlue, CutCornerShape(8.dp))
                .then(
                    if (showRetryButton) {
                        // Retry takes priority over play. Play is clickable only when the audio is
                        // neither loading nor failed. When there is an error but no retry
                        // callback, the button does nothing.
                        Modifier.clickable { onDownloadClick?.invoke() }
                    } else if (!isLoading && !isDownloadError) {
                        Modifier.clickable { onPlayClick() }
                    } else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            // Loading is checked before the error, so if both flags are set the spinner is shown,
            // even though the retry click may be active.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = CyberBlue,
                    strokeWidth = 2.dp
                )
            } else if (isDownloadError) {
                // "Ошибка загрузки" means "download error".
                androidx.compose.material3.Icon(
                    Icons.Default.ErrorOutline,
                    "Ошибка загрузки",
                    tint = Color.Red
                )
            } else {
                // The play/stop icon has a null content description. A single click handler
                // toggles playback, and only the icon reflects `isPlaying`.
                androidx.compose.material3.Icon(
                    if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow,
                    null,
                    tint = CyberBlue
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        // Правая часть: Название (если есть) + Waveform + Таймер
        Column(
            modifier = Modifier
                .weight(1f)
                .alpha(if (mediaUnavailable) 0.4f else 1.0f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // === НАЗВАНИЕ и ИКОНКА СОХРАНИТЬ (если есть отображаемое имя) ===
            if (displayFileName != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = displayFileName.uppercase(),
                        modifier = Modifier.weight(1f),
                        color = CyberBlue.copy(alpha = 0.7f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )

                    // Иконка "Сохранить как"
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Default.Download,
                        contentDescription = "Сохранить",
                        modifier = Modifier
                            .size(16.dp)
                            .clickable { onSaveAs() },
                        tint = CyberBlue
                    )
                }
            } else {
                // When there is no name row, this small gap keeps the waveform from touching the
                // top edge.
                Spacer(Modifier.height(4.dp))
            }

            // === WAVEFORM ===
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .pointerInput(mediaUnavailable) {
                        // The gesture block is keyed on `mediaUnavailable`, so it restarts when
                        // availability changes. While the audio is unavailable, it returns without
                        // listening, and taps are ignored.
                        if (!mediaUnavailable) {
                            // The tap's x position becomes a clamped fraction of the width. For
                            // example, a tap at 90px on a 180px-wide box seeks to 0.5.
                            detectTapGestures { offset ->
                                val ratio = (offset.x / size.width).coerceIn(0f, 1f)
                                onSeek(ratio)
                            }
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The bars are decorative. Their heights follow a fixed sine pattern, not the
                    // audio data.
                    val barCount = 30
                    // Each bar gets an equal slot of the width. The 2dp gap is taken out of the
                    // drawn width, so the last bar also ends 2dp short of the edge.
                    val barWidth = size.width / barCount
                    val spaceBetween = 2.dp.toPx()

                    for (i in 0 until barCount) {
                        // The height factor stays between 0.3 and 1.0. Bar 0 is 0.3, and bar 2 is
                        // about 1.0, since sin(1.6) ≈ 0.9996.
                        val amplitude = 0.3f + 0.7f * abs(sin(i * 0.8f))
                        val barHeight = size.height * amplitude

                        // A bar is filled when its start fraction is at or below the progress.
                        // With progress 0.5, bars 0 through 15 are filled, which is 16 bars. Even
                        // at progress 0, bar 0 is filled.
                        val color = if ((i.toFloat() / barCount) <= progress) {
                            CyberBlue
                        } else {
                            CyberBlue.copy(alpha = 0.3f)
                        }

                        val x = i * barWidth
                        // The top offset is half of the unused height, which centres each bar
                        // vertically in the 18dp strip.
                        val y = (size.height - barHeight) / 2

                        drawRect(
                            color = color,
                            topLeft = Offset(x, y),
                            size = Size(barWidth - spaceBetween, barHeight)
                        )
                    }
                }
            }

            // === ТАЙМЕР и TIMESTAMP (если передан) ===
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The timer stays at the start of the row, and `SpaceBetween` pushes any
                // caller-supplied timestamp to the end.
                Text(
                    text = "$currentTime / $totalDuration",
                    color = CyberBlue,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )

                // Timestamp передается извне
                timestampContent()
            }
        }
    }
}
