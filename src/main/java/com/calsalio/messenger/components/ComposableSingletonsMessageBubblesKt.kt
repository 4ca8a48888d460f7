@file:Suppress("ObjectPropertyName")

package com.calsalio.messenger.components

import androidx.compose.runtime.Composable

/**
 * ComposableSingletons class for MessageBubbles.kt.
 */
internal object ComposableSingletonsMessageBubblesKt {
  // Empty composable content.
  internal val emptyContent: @Composable () -> Unit = {
      }

  // Empty composable content.
  internal val otherEmptyContent: @Composable () -> Unit = {
      }
}
