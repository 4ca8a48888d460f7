/*
 * Pairs a chat id with a limit as a Kotlin Pair.
 */
package com.calsalio.messenger

fun MainViewModel.chatIdWithLimit(chatId: String, limit: Int) = chatId to limit
