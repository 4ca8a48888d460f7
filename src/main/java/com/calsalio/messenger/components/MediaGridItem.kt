/*
 * Holds a media path, whether it exists, and its type string.
 */
package com.calsalio.messenger.components

data class MediaGridItem(val path: String, val exists: Boolean, val type: String)
