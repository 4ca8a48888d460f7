/*
 * Holds shared compiled patterns for http(s) links and @-mentions.
 */
package com.calsalio.messenger.utils

import kotlin.text.Regex

object RegexHelpers {
    val urlRegex =  Regex("(https?://[\\w:#@%/;$()~?+=.&-]+)")
    val mentionRegex = Regex("@[a-zA-Z0-9_]{3,}")
}
