/*
 * Three downloader states: done, loading or error.
 */
package utils

enum class DownloaderState {
    DONE,
    LOADING,
    ERROR
}
