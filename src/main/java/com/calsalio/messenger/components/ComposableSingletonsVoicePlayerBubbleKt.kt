@file:Suppress("ObjectPropertyName")

package com.calsalio.messenger.components

import androidx.compose.runtime.Composable

/**
 * ComposableSingletons class for VoicePlayerBubble.kt.
 */
internal object ComposableSingletonsVoicePlayerBubbleKt {
  // Empty composable content.
  internal val emptyTimestampContent: @Composable () -> Unit = {
      }
}
