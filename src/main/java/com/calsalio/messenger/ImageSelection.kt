/*
 * Wraps a BufferedImage as a clipboard Transferable that offers it both as a Java image object and
 * as a PNG byte stream. The PNG bytes are encoded on the first PNG request and reused after that.
 */
package com.calsalio.messenger

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

private class ImageSelection(
    private val image: BufferedImage
) : Transferable {

    private val pngFlavor =
        DataFlavor("image/png", "PNG Image")

    // Lazy so we only encode PNG if really needed
    private val pngBytes: ByteArray by lazy {
        ByteArrayOutputStream().use { out ->
            ImageIO.write(image, "png", out)
            out.toByteArray()
        }
    }

    override fun getTransferDataFlavors(): Array<DataFlavor> =
        arrayOf(DataFlavor.imageFlavor, pngFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean {
        // Any flavor whose MIME type is image/png matches, not only pngFlavor itself, so a
        // requester's PNG flavor with other parameters is still accepted.
        return flavor == DataFlavor.imageFlavor ||
                flavor.isMimeTypeEqual("image/png")
    }

    override fun getTransferData(flavor: DataFlavor): Any {
        return when {
            flavor == DataFlavor.imageFlavor -> image
            // Each call returns a new stream over the shared bytes, so every reader starts at the
            // beginning.
            flavor.isMimeTypeEqual("image/png") ->
                ByteArrayInputStream(pngBytes)
            else -> throw UnsupportedFlavorException(flavor)
        }
    }
}
