package com.calsalio.messenger

import androidx.compose.runtime.MutableState

private suspend fun replaceViewModelIfRequested(viewModel: MutableState<MainViewModel>) {
    if (viewModel.value.replaceViewModelRequested) {
        // The old model is cleaned up before the state switches to the new one.
        viewModel.value.onCleanup()
        viewModel.value = MainViewModel()
    }
}
