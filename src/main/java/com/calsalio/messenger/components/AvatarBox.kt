package com.calsalio.messenger.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.calsalio.messenger.cyberBlue
import com.calsalio.messenger.cyberDarkPanel
import java.io.File
import network.GlobalState

/**
 * Avatar image from the uploads folder, or, without one, the first letter of the name (an icon
 * for groups and channels).
 */
@Composable
fun AvatarBox(
    size: Dp,
    avatarFilename: String?,
    name: String,
    isGroup: Boolean = false,
    isChannel: Boolean = false,
    showProfileCircle: Boolean = false,
    cornerRadius: Dp = size / 2,
    glow: Dp = 0.dp,
    onClick: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(cornerRadius)
    // A null or blank name, or an unset uploads folder, gives no file, so the letter or icon is
    // used instead.
    val file = avatarFilename?.takeIf { it.isNotBlank() }?.let { n -> GlobalState.uploadsDir?.let { File(it, n) } }
    var modifier = Modifier.size(size)
    // The shadow is added before clip so it is not cut off by the shape. It spreads four times the
    // glow width, e.g. a 3dp glow gives 12dp. A zero glow adds no shadow.
    if (glow > 0.dp) modifier = modifier.shadow(glow * 4, shape, ambientColor = cyberBlue, spotColor = cyberBlue)
    // With the profile circle the border is thicker (2dp instead of 1dp) and more opaque (0.9
    // instead of 0.4).
    modifier = modifier.clip(shape).background(cyberDarkPanel)
        .border(if (showProfileCircle) 2.dp else 1.dp, cyberBlue.copy(alpha = if (showProfileCircle) 0.9f else 0.4f), shape)
    if (onClick != null) modifier = modifier.clickable(onClick = onClick)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // A file name whose file does not exist on disk falls back exactly as if there were no
        // avatar.
        if (file != null && file.exists()) {
            AsyncImage(model = file, contentDescription = name, contentScale = ContentScale.Crop, modifier = Modifier.size(size))
        } else if (isGroup || isChannel) {
            Icon(if (isChannel) Icons.Default.Campaign else Icons.Default.Groups, contentDescription = name,
                tint = cyberBlue, modifier = Modifier.size(size / 2))
        } else {
            // A blank name shows "?". The letter scales with the box, e.g. 40dp gives 16.8sp.
            Text(name.trim().take(1).uppercase().ifEmpty { "?" }, color = cyberBlue,
                fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
    }
}
