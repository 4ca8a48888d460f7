package com.calsalio.messenger

import data.TabMember

/**
 * Writes the change locally first, then pushes it to the server.
 */
suspend fun MainViewModel.toggleContactInTabJob(isAdding: Boolean, tabId: Long, contactLogin: String) {
    // The push runs after either branch, so removals are synced the same way as additions.
    if (isAdding) {
        dao.addContactToTab(TabMember(tabId = tabId, contactLogin = contactLogin))
    } else {
        dao.removeContactFromTab(tabId, contactLogin)
    }
    // Синхронизируем изменения с сервером
    network.pushContactSync()
}
