@file:Suppress("ObjectPropertyName")

package com.calsalio.messenger.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.calsalio.messenger.cyberBlue

/**
 * ComposableSingletons class for ChatSearchHeader.kt.
 */
internal object ComposableSingletonsChatSearchHeaderKt {
  // Back-arrow icon that closes the search.
  internal val closeSearchIcon: @Composable () -> Unit = {
        Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Закрыть поиск",
          tint = cyberBlue
        )
      }
}
