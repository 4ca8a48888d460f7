@file:Suppress("ObjectPropertyName")

package com.calsalio.messenger.components

import androidx.compose.runtime.Composable

/**
 * ComposableSingletons class for MessageBubbles.kt.
 */
internal object ComposableSingletonsMessageBubblesKt {
  // Empty composable content.
  internal val lambda_418659861: @Composable () -> Unit = {
      }

  // Empty composable content.
  internal val lambda_1546995989: @Composable () -> Unit = {
      }
}
