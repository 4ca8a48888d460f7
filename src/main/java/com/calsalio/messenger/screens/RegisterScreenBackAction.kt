package com.calsalio.messenger.screens

import kotlinx.coroutines.CoroutineScope

// Coroutine block run by RegisterScreen that simply navigates back.
internal fun registerBackAction(onBack: () -> Unit): suspend CoroutineScope.() -> Unit = {
    onBack()
}
