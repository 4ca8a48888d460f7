package com.calsalio.messenger

/**
 * A null callback is allowed, and then the result is dropped.
 */
fun uploadGroupAvatarDone(onDone: ((Boolean) -> Unit)?, success: Boolean) {
    onDone?.invoke(success)
}
