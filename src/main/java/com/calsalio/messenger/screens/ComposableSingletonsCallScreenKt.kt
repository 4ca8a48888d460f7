/*
 * Holds the call screen's composable lambdas as object vals, so each is built once on first access
 * and the same instance is reused instead of a new lambda per composition.
 */
package com.calsalio.messenger.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCallScreenKt {
    // Empty content for the TechBackground box
    internal val emptyBackgroundContent: @Composable BoxScope.() -> Unit = {
    }

    /**
     * Fixed 20 dp white camera-switch icon; its Russian content description is the label
     * accessibility services read aloud.
     */
    internal val switchCameraIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Cameraswitch,
            contentDescription = "Сменить камеру",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
