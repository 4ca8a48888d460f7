@file:Suppress("ObjectPropertyName")

package com.calsalio.messenger.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * ComposableSingletons class for VideoPlayerBubble.kt.
 */
internal object ComposableSingletonsVideoPlayerBubbleKt {
  // Full-screen icon.
  internal val fullscreenIcon: @Composable () -> Unit = {
        Icon(
          imageVector = Icons.Default.Fullscreen,
          contentDescription = "На весь экран",
          modifier = Modifier.size(20.dp),
          tint = Color.White
        )
      }
}
