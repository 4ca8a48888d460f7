/*
 * Renders a full-screen call UI in Compose. It is driven entirely by the parameters passed in and
 * by the bitmaps and generation counters read from CallVideoTextures. The status string decides
 * which layout is shown. INCOMING shows accept and reject buttons. ACTIVE shows the timer, the
 * mic, audio-route, video and quality controls, and, when video is on, the remote video and a
 * local preview. Any other status shows the avatar, a status line and a hang-up button. Every
 * action is reported upward through callbacks, and the only state held here is whether the quality
 * menu is open.
 */
package com.calsalio.messenger.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.calsalio.messenger.TechBackground
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberDarkBlue
import com.calsalio.messenger.cyberText
import network.CallManager
import network.CallVideoTextures
import network.VideoQuality

@Composable
fun CallScreen(
    targetLogin: String,
    targetNickname: String?,
    status: String,
    audioRoute: CallManager.AudioRoute,
    isMicMuted: Boolean,
    onToggleMic: () -> Unit,
    callDuration: Long,
    isP2P: Boolean,
    onAcceptClick: () -> Unit = {},
    onRejectClick: () -> Unit = {},
    onEndClick: () -> Unit,
    isLocalVideoOn: Boolean = false,
    isRemoteVideoOn: Boolean = false,
    remoteVideoWidth: Int = 0,
    remoteVideoHeight: Int = 0,
    videoQuality: VideoQuality = VideoQuality.DEFAULT,
    onToggleVideo: () -> Unit = {},
    onSwitchCamera: () -> Unit = {},
    onVideoQualityChange: (VideoQuality) -> Unit = {},
    videoPresentTick: Int = 0,
    videoError: String? = null,
    onAudioRouteChange: (CallManager.AudioRoute) -> Unit = {}
) {
    // Тик кадров видео: смена значения вызывает рекомпозицию экрана.
    val tick = videoPresentTick

    // Версии текстур используются как ключи, чтобы Image пересоздавался
    // при обновлении bitmap новыми кадрами.
    val remoteBmp = CallVideoTextures.remoteBitmap
    // Both bitmaps and both generation counters are read once per composition. The null checks
    // below and the Image calls therefore see the same reference.
    val localBmp = CallVideoTextures.localBitmap
    val remoteGen = CallVideoTextures.remoteGeneration
    val localGen = CallVideoTextures.localGeneration

    // The transition runs whenever the screen is composed. Its value is used only to pulse the
    // avatar. It goes from 1.0 to 1.1 in 800 ms and back again, so one full grow-and-shrink cycle
    // takes 1600 ms.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "scale"
    )

    // isIncoming picks the accept/reject buttons over the end button. videoMode picks the compact
    // name bar over the large avatar.
    val isIncoming = status == "INCOMING"
    // videoMode does not check remoteBmp. With ACTIVE, remote video on and no bitmap yet, the
    // particle background is shown together with the compact name bar.
    val videoMode = status == "ACTIVE" && isRemoteVideoOn
    // The nickname is used unless it is null or empty, and the login is the fallback. The result
    // is upper-cased, so a blank nickname with login "neo" gives "NEO" and the avatar letter "N".
    val displayName = (targetNickname.takeUnless { it.isNullOrEmpty() } ?: targetLogin).uppercase()
    // Treats callDuration as seconds and does not roll minutes into hours. For example, 125 gives
    // "02:05" and 3725 gives "62:05".
    val timeStr = "%02d:%02d".format(callDuration / 60, callDuration % 60)
    // Known statuses map to fixed labels, and only ACTIVE shows the timer. The "ENDING..." match
    // needs the dots exactly, and any unknown status string is shown as it is.
    val statusText = when (status) {
        "RINGING" -> "ГУДКИ..."
        "DIALING" -> "ВЫЗОВ..."
        "INCOMING" -> "ВХОДЯЩИЙ ЗВОНОК"
        "ACTIVE" -> timeStr
        "ENDING..." -> "ЗАВЕРШЕНИЕ..."
        else -> status
    }

    // Held across recompositions by remember. It is set to true by the quality button, and set
    // back to false either on dismiss or after an item is picked.
    var qualityMenuOpen by remember { mutableStateOf(false) }

    // Children of this Box are stacked in order, and zIndex lifts some of them above the rest. The
    // preview (50) sits over the error (40), the error over the badge (30), and all three over the
    // background and the control column (both 0).
    Box(Modifier.fillMaxSize().background(cyberDarkBlue)) {

        // Video background bitmap fill: заполняем экран без bars,
        // crop через ContentScale.Crop.
        Box(Modifier.fillMaxSize()) {
            // Needs the same three conditions as videoMode plus a non-null bitmap. Without all of
            // them, the particle background is drawn.
            if (status == "ACTIVE" && isRemoteVideoOn && remoteBmp != null) {
                BoxWithConstraints(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Uses the reported frame size only when both sides are positive. Otherwise it
                    // falls back to a 9:16 portrait ratio.
                    val aspect = if (remoteVideoWidth > 0 && remoteVideoHeight > 0)
                        remoteVideoWidth.toFloat() / remoteVideoHeight
                    else 9f / 16f
                    // Works out the height the frame would need at full width. If that height
                    // fits, the frame fills the width. Otherwise it fills the height, and the
                    // width follows from the aspect.
                    val fitByWidthH = maxWidth / aspect
                    // Example on a 400×800 dp area. A 720×1280 feed gives aspect 0.5625 and needs
                    // 711 dp of height, which fits, so it fills the width. On a 500×800 dp area
                    // the same feed needs 888 dp, so it fills the height at 450 dp wide.
                    val targetMod = if (fitByWidthH <= maxHeight) {
                        Modifier.fillMaxWidth().aspectRatio(aspect)
                    } else {
                        Modifier
                            .fillMaxHeight()
                            .aspectRatio(aspect)
                    }
                    // key(generation) форсит пересоздание Image composable при
                    // обновлении bitmap — Compose перечитает содержимое.
                    key(remoteGen) {
                        Image(
                            bitmap = remoteBmp,
                            contentDescription = "Remote video",
                            modifier = targetMod,
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            } else {
                // Без удалённого видео: фон с частицами.
                TechBackground(ComposableSingletonsCallScreenKt.emptyBackgroundContent)
            }
        }

        // Локальное превью (PIP) 110×160 в правом верхнем углу.
        // localGeneration форсит пересоздание Image после каждого кадра.
        if (isLocalVideoOn && status == "ACTIVE" && localBmp != null) {
            // A 110×160 dp box, pushed 56 dp down so it clears the badge row at the top. It is
            // clipped to 8 dp rounded corners.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 56.dp, end = 16.dp)
                    .width(110.dp)
                    .height(160.dp)
                    .border(1.dp, cyberBlue, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .zIndex(50f)
            ) {
                // Like the remote image, the key changes with each new local frame, so the preview
                // is rebuilt with the new pixels.
                key(localGen) {
                    Image(
                        bitmap = localBmp,
                        contentDescription = "Local video",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                // Селфи-кнопка переключения камеры
                IconButton(
                    onClick = onSwitchCamera,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 4.dp)
                        .size(36.dp)
                        .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                    content = ComposableSingletonsCallScreenKt.switchCameraIcon
                )
            }
        }

        // Ошибка видео — сверху по центру
        if (videoError != null) {
            // Shown whenever a message is present, whatever the status. It sits at 48 dp from the
            // top, just above the preview's 56 dp offset.
            Text(
                text = videoError,
                color = Color.Red,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 48.dp)
                    .zIndex(40f)
            )
        }

        // E2E-badge сверху слева — в video-mode тоже виден (zIndex поверх видео)
        Row(
            Modifier
                .padding(16.dp)
                .align(Alignment.TopStart)
                .zIndex(30f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The lock icon is drawn for both P2P and relay calls. Only the label next to it
            // depends on isP2P.
            Icon(
                Icons.Default.Lock,
                contentDescription = "Encrypted",
                tint = Color.Green,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(4.dp))
            // A P2P call gets a bordered, tinted "P2P" tag. Any other call gets plain grey "RELAY"
            // text.
            if (isP2P) {
                Box(
                    Modifier
                        .background(cyberBlue.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                        .border(1.dp, cyberBlue, RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    Text(
                        "P2P",
                        color = cyberBlue,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                Text("RELAY", color = Color.Gray, fontSize = 10.sp)
            }
        }

        // SpaceBetween spreads the three children apart. The 40 dp spacer goes to the top, the
        // name block to the middle and the buttons to the bottom, all inside 48 dp of vertical
        // padding.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))

            // Центр: либо аватар+статус (audio-only / нет remote video), либо
            // компактная плашка с именем+таймером (video mode).
            if (!videoMode) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The avatar pulses only while the call is being set up (INCOMING, RINGING or
                // DIALING). In ACTIVE or any other status it stays at scale 1.
                val avatarScale = if (isIncoming || status == "RINGING" || status == "DIALING") scale else 1f
                Box(
                    Modifier
                        .size(120.dp)
                        .scale(avatarScale)
                        .border(2.dp, cyberBlue, CircleShape)
                        .background(cyberBlue.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the first character of the upper-cased display name as the avatar
                    // letter.
                    Text(
                        text = displayName.take(1),
                        color = cyberBlue,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
                Spacer(Modifier.height(24.dp))
                Text(
                    text = displayName,
                    color = cyberText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(Modifier.height(8.dp))
                // Green marks a connected call showing the timer. Every other status text uses the
                // theme blue.
                Text(
                    text = statusText,
                    color = if (status == "ACTIVE") Color.Green else cyberBlue,
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace
                )
                }  // end Column (audio-only mode: аватар + статус)
            } else {
                // Video mode: компактная плашка поверх видео с именем+таймером
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // In video mode the name and status sit in a smaller block with no avatar, so
                    // less of the video is covered. The status is always green here, since
                    // videoMode implies ACTIVE.
                    Text(
                        text = displayName,
                        color = cyberText,
                        fontSize = 16.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = statusText,
                        color = Color.Green,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // For an incoming call the reject button sits on the left and the accept button on the
            // right, 48 dp apart. No end button is shown.
            if (isIncoming) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(48.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both buttons are built by CallCircleButton, and only the icon, background
                    // colour and callback differ.
                    CallCircleButton(Icons.Default.CallEnd, Color.White, Color.Red, onRejectClick)
                    CallCircleButton(Icons.Default.Call, Color.White, Color(0xFF2ECC71), onAcceptClick)
                }
            } else {
                // When the call is not incoming, the end button is always shown. The extra control
                // row appears only while ACTIVE, so DIALING, RINGING and ENDING... show just the
                // red end button.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (status == "ACTIVE") {
                        // Ряд кнопок: mic / video / quality
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The screen holds no mute state of its own. The icon and tint follow
                            // isMicMuted, and onToggleMic must make the caller pass the new value.
                            IconButton(onClick = onToggleMic) {
                                Icon(
                                    imageVector = if (isMicMuted) Icons.Default.MicOff else Icons.Default.Mic,
                                    contentDescription = "Mic",
                                    tint = if (isMicMuted) Color.Red else cyberBlue,
                                    modifier = Modifier.size(28.dp)
                                )
                            }
                            // Speaker and earpiece: a second press on the chosen route goes back to the speaker.
                            IconButton(onClick = { onAudioRouteChange(CallManager.AudioRoute.EARPIECE) }) {
                                // The when has no else branch, so it must cover every AudioRoute
                                // constant. The icon shows the current route passed in.
                                Icon(
                                    imageVector = when (audioRoute) {
                                        CallManager.AudioRoute.EARPIECE -> Icons.Default.Hearing
                                        CallManager.AudioRoute.BLUETOOTH -> Icons.Default.Bluetooth
                                        CallManager.AudioRoute.SPEAKER -> Icons.Default.Speaker
                                    },
                                    contentDescription = "Audio route",
                                    tint = cyberBlue,
                                    modifier = Modifier.size(28.dp)
                                )
                            }
                            // The icon reflects isLocalVideoOn. The local preview appears only
                            // after the caller turns that flag on, and only if a local bitmap
                            // exists.
                            IconButton(onClick = onToggleVideo) {
                                Icon(
                                    imageVector = if (isLocalVideoOn) Icons.Default.Videocam
                                                  else Icons.Default.VideocamOff,
                                    contentDescription = "Video",
                                    tint = if (isLocalVideoOn) cyberBlue else Color.Gray,
                                    modifier = Modifier.size(28.dp)
                                )
                            }
                            Box {
                                // The button shows the label of the videoQuality parameter.
                                // Picking a menu item changes that label only after the caller
                                // passes the new value back.
                                TextButton(onClick = { qualityMenuOpen = true }) {
                                    Text(
                                        text = videoQuality.label,
                                        color = cyberBlue,
                                        fontFamily = FontFamily.Monospace
                                    )
                                }
                                // The menu is anchored to the enclosing Box, so it drops down from
                                // the quality button.
                                DropdownMenu(
                                    expanded = qualityMenuOpen,
                                    onDismissRequest = { qualityMenuOpen = false }
                                ) {
                                    // Lists every VideoQuality constant in declaration order. A
                                    // pick reports the chosen value first and then closes the
                                    // menu.
                                    VideoQuality.entries.forEach { q ->
                                        DropdownMenuItem(
                                            text = {
                                                Text(
                                                    q.label,
                                                    fontFamily = FontFamily.Monospace
                                                )
                                            },
                                            onClick = {
                                                onVideoQualityChange(q)
                                                qualityMenuOpen = false
                                            }
                                        )
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                    // The same hang-up button is used in every non-incoming status, including
                    // ACTIVE.
                    CallCircleButton(Icons.Default.CallEnd, Color.White, Color.Red, onEndClick)
                }
            }
        }
    }
}

/**
 * Draws a 72 dp coloured circle holding a 32 dp icon, and the whole circle is clickable.
 * indication is null, so a press shows no ripple or highlight. The interaction source is kept with
 * remember so the same one is reused across recompositions. The icon has no content description.
 */
@Composable
private fun CallCircleButton(icon: ImageVector, tint: Color, bg: Color, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier.size(72.dp).background(bg, CircleShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Icon(icon, null, tint = tint, modifier = Modifier.size(32.dp)) }
}
