/*
 * Holds the media viewer's save and close icon lambdas as object vals, created once on first
 * access and then reused; both take the shared cyberBlue tint and carry Russian accessibility
 * labels.
 */
package com.calsalio.messenger.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.calsalio.messenger.cyberBlue

internal object ComposableSingletonsMediaViewerScreenKt {
    internal val saveIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Save, contentDescription = "Сохранить", tint = cyberBlue)
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Закрыть", tint = cyberBlue)
    }
}
