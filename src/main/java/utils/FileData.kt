/*
 * Holds a file's name and kind string, both defaulting to empty.
 */
package utils

data class FileData(
    val name: String = "",
    val type: String = ""
)
