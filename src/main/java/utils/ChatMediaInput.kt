/*
 * Turns clipboard or drag-and-drop contents into local files for chat attachments.
 * filesFromTransferable tries three sources in order: a Java file list, then a text/uri-list of
 * file URIs, then image data, which is saved as a new PNG or JPEG file in the uploads folder. The
 * list sources keep only existing regular files. Every Transferable call is wrapped, so a failing
 * flavor or stage gives an empty result instead of an exception.
 */
package utils

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import java.io.InputStream
import java.net.URI
import java.util.Locale
import javax.imageio.ImageIO
import network.GlobalState

const val MAX_CHAT_ATTACHMENTS = 10

/**
 * 20 × 1024 × 1024 = 20,971,520 bytes.
 */
const val MAX_CHAT_FILE_BYTES = 20L * 1024L * 1024L

/**
 * Returns empty when the clipboard holds nothing or reading it throws.
 */
fun filesFromClipboard(): List<File> = try {
    val transferable = Toolkit.getDefaultToolkit().systemClipboard.getContents(null)
        ?: return emptyList()
    filesFromTransferable(transferable)
} catch (_: Exception) {
    emptyList()
}

fun filesFromTransferable(transferable: Transferable): List<File> = try {
    // Each elvis step runs only when the previous source yields an empty list, so a file list wins
    // over URIs, and URIs win over image data.
    filesFromFileList(transferable).takeIf { it.isNotEmpty() }
        ?: filesFromUriList(transferable).takeIf { it.isNotEmpty() }
        ?: listOfNotNull(imageFromTransferable(transferable))
} catch (_: Exception) {
    emptyList()
}

@Suppress("UNCHECKED_CAST")
private fun filesFromFileList(transferable: Transferable): List<File> {
    if (!safeFlavorSupported(transferable, DataFlavor.javaFileListFlavor)) return emptyList()
    val raw = try {
        transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
    } catch (_: Exception) {
        null
    } ?: return emptyList()

    // Entries may be File objects or path strings; anything else, and paths that are missing or
    // are directories, are dropped.
    return raw
        .mapNotNull { item ->
            when (item) {
                is File -> item
                is String -> File(item)
                else -> null
            }
        }
        .filter { it.exists() && it.isFile }
}

private fun filesFromUriList(transferable: Transferable): List<File> {
    val flavor = findFlavor(transferable) { isUriListFlavor(it) } ?: return emptyList()
    val text = try {
        // The data's type depends on the flavor, so a String, Reader or InputStream is read as
        // text; any other type gives an empty list.
        when (val data = transferable.getTransferData(flavor)) {
            is String -> data
            is java.io.Reader -> data.readText()
            is InputStream -> data.bufferedReader().readText()
            else -> return emptyList()
        }
    } catch (_: Exception) {
        return emptyList()
    }

    // One URI per line; blank lines and lines starting with # are skipped, and a line that is not
    // a valid file URI, such as an http URL, is dropped because File(URI) throws for it.
    return text
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .mapNotNull { line -> runCatching { File(URI(line)) }.getOrNull() }
        .filter { it.exists() && it.isFile }
        .toList()
}

private fun imageFromTransferable(transferable: Transferable): File? {
    // An Image from imageFlavor is re-encoded as PNG. Without one, raw image/png or image/jpeg
    // bytes from another flavor are saved unchanged with a matching extension.
    if (safeFlavorSupported(transferable, DataFlavor.imageFlavor)) {
        val image = try {
            transferable.getTransferData(DataFlavor.imageFlavor) as? Image
        } catch (_: Exception) {
            null
        }
        if (image != null) {
            return writeClipboardImage(image.toBufferedImage(), "png")
        }
    }

    for (flavor in safeFlavors(transferable)) {
        val mime = try {
            flavor.mimeType.lowercase(Locale.ROOT)
        } catch (_: Exception) {
            continue
        }
        val ext = when {
            mime.startsWith("image/png") -> "png"
            mime.startsWith("image/jpeg") || mime.startsWith("image/jpg") -> "jpg"
            else -> continue
        }
        val bytes = try {
            when (val data = transferable.getTransferData(flavor)) {
                is ByteArray -> data
                is InputStream -> data.readBytes()
                else -> continue
            }
        } catch (_: Exception) {
            continue
        }
        // The first non-empty byte payload is written; null means no image source worked.
        if (bytes.isNotEmpty()) return writeClipboardBytes(bytes, ext)
    }
    return null
}

private fun writeClipboardImage(image: BufferedImage, ext: String): File? {
    val out = clipboardOutputFile(ext)
    return try {
        if (ImageIO.write(image, ext, out)) out else null
    } catch (_: Exception) {
        null
    }
}

private fun writeClipboardBytes(bytes: ByteArray, ext: String): File? {
    val out = clipboardOutputFile(ext)
    return try {
        out.writeBytes(bytes)
        out
    } catch (_: Exception) {
        null
    }
}

private fun clipboardOutputFile(ext: String): File {
    // When GlobalState.uploadsDir is null, .fury_messenger/uploads under the user's home is used
    // and created if absent; the name comes from the current millisecond.
    val dir = GlobalState.uploadsDir ?: File(System.getProperty("user.home"), ".fury_messenger/uploads").apply { mkdirs() }
    return File(dir, "clipboard_${System.currentTimeMillis()}.$ext")
}

/**
 * Other images are drawn onto a new ARGB buffer. Width and height are raised to at least 1 because
 * getWidth and getHeight return -1 while the size is unknown, and BufferedImage rejects sizes
 * below 1.
 */
private fun Image.toBufferedImage(): BufferedImage {
    if (this is BufferedImage) return this
    val width = getWidth(null).coerceAtLeast(1)
    val height = getHeight(null).coerceAtLeast(1)
    val buffered = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g = buffered.createGraphics()
    g.drawImage(this, 0, 0, null)
    g.dispose()
    return buffered
}

/**
 * Any exception from the Transferable counts as not supported.
 */
private fun safeFlavorSupported(transferable: Transferable, flavor: DataFlavor): Boolean = try {
    transferable.isDataFlavorSupported(flavor)
} catch (_: Exception) {
    false
}

private fun safeFlavors(transferable: Transferable): Array<DataFlavor> = try {
    transferable.transferDataFlavors ?: emptyArray()
} catch (_: Exception) {
    emptyArray()
}

private fun findFlavor(transferable: Transferable, predicate: (DataFlavor) -> Boolean): DataFlavor? =
    safeFlavors(transferable).firstOrNull { flavor ->
        try {
            predicate(flavor)
        } catch (_: Exception) {
            false
        }
    }

private fun isUriListFlavor(flavor: DataFlavor): Boolean {
    val mime = flavor.mimeType
    return mime.startsWith("text/uri-list") ||
        flavor.primaryType == "text" && flavor.subType == "uri-list"
}
