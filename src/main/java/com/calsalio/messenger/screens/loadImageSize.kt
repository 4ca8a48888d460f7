/*
 * Decodes the image file only to learn its pixel width and height.
 */
package com.calsalio.messenger.screens

import androidx.compose.ui.unit.IntSize

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

suspend fun loadImageSize(imagePath: String): IntSize =
    try {
        val image: BufferedImage? = ImageIO.read(File(imagePath))
        // A missing reader, an unreadable file or a zero size all give IntSize.Zero.
        if (image == null || image.width <= 0 || image.height <= 0) {
            IntSize.Zero
        } else {
            IntSize(image.width, image.height)
        }
    } catch (e: Exception) {
        IntSize.Zero
    }
