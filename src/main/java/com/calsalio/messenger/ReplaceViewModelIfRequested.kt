/*
 * Swaps in a fresh MainViewModel when the current one requests replacement, cleaning up the old
 * one first.
 */
package com.calsalio.messenger

suspend fun viewModelEffect(viewModel: () -> MainViewModel, setViewModel: (MainViewModel) -> Unit) {
    if (viewModel().replaceViewModelRequested) {
        viewModel().onCleanup()
        setViewModel(MainViewModel())
    }
}
