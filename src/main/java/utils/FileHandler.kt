/*
 * Wraps desktop file actions. Both save entry points check that the source exists, pick a starting
 * folder under the user's home, and hand off to one native save dialog that copies the file to
 * whatever path the user chooses. The other helpers resolve names against the uploads directory
 * and open files in the system's default application.
 */
package utils

import coil3.annotation.InternalCoilApi
import coil3.util.MimeTypeMap
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.IOException
import network.GlobalState

object FileHandler {

    fun saveMediaToGallery(filePath: String) {
        val sourceFile = File(filePath)
        if (!sourceFile.exists()) return

        // Pictures is only the dialog's starting folder; the user can pick any other.
        val defaultDir = File(System.getProperty("user.home"), "Pictures").absolutePath

        showSaveDialog(sourceFile, defaultDir, sourceFile.name)
    }

    fun getUploadFile(fileName: String): File {
        return File(GlobalState.uploadsDir, fileName)
    }

    fun saveFileToDownloads(localPath: String, displayName: String) {
        val sourceFile = File(localPath)
        if (!sourceFile.exists()) return
        val defaultDir = File(System.getProperty("user.home"), "Downloads").absolutePath
        showSaveDialog(sourceFile, defaultDir, displayName)
    }

    private fun showSaveDialog(sourceFile: File, initialDir: String, fileName: String) {
        val fileDialog = FileDialog(null as Frame?, "Сохранить файл", FileDialog.SAVE)
        fileDialog.directory = initialDir
        fileDialog.file = fileName
        // Setting isVisible blocks until the dialog closes; a null directory or file afterwards
        // means the user cancelled, so nothing is copied.
        fileDialog.isVisible = true

        val directory = fileDialog.directory
        val filename = fileDialog.file

        if (directory != null && filename != null) {
            val destinationFile = File(directory, filename)
            try {
                // Replaces any existing file at the chosen path; copy errors are only printed.
                sourceFile.copyTo(destinationFile, overwrite = true)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun openFile(localPath: String) {
        val file = File(localPath)
        if (file.exists()) {
            Desktop.getDesktop().open(file)
        }
    }

    @OptIn(InternalCoilApi::class)
    private fun getMimeType(path: String): String {
        return MimeTypeMap.getMimeTypeFromUrl(path) ?: "*/*"
    }
}
