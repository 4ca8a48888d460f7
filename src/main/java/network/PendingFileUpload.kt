/*
 * Holds a FileData value together with a File as one record.
 */
package network

import java.io.File

import utils.FileData

data class PendingFileUpload(val data: FileData, val file: File)
