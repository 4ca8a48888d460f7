package com.calsalio.messenger

import data.Contact
import data.TabMember
import data.UserTab

/**
 * Builds the tab list with a leading catch-all tab (id -1) followed by one tab per non-system user
 * tab, in userTabs order.
 */
fun buildUiTabs(
    allContacts: List<Contact>,
    userTabs: List<UserTab>,
    members: List<TabMember>
): List<MainViewModel.TabUiModel> {
    val uiTabs = mutableListOf<MainViewModel.TabUiModel>()
    
    // Собираем ID системных вкладок для исключения
    val systemTabIds = userTabs.filter { IgnoreTab.isSystem(it.name) }.map { it.id }.toSet()
    // Список логинов, которые находятся в системных вкладках
    val ignoredLogins = members.filter { it.tabId in systemTabIds }.map { it.contactLogin.lowercase(java.util.Locale.ROOT) }.toSet()

    // A contact in any non-system tab is left out of the catch-all tab, so the catch-all tab only
    // holds contacts not placed in any such tab.
    val assignedLogins = members.filter { it.tabId !in systemTabIds }.map { it.contactLogin }.toSet()
    val unassigned = allContacts.filter { contact ->
        contact.login !in assignedLogins && contact.login.lowercase(java.util.Locale.ROOT) !in ignoredLogins
    }
    
    // The unread badge is the sum of the contacts' unread counts, and it is 0 when the list is
    // empty.
    uiTabs.add(MainViewModel.TabUiModel(-1, "\u0412\u0421\u0415", unassigned, unassigned.sumOf { it.unreadCount }))
    
    // Динамические пользовательские вкладки
    userTabs.filter { !IgnoreTab.isSystem(it.name) }.forEach { tab ->
        val tabLogins = members.filter { it.tabId == tab.id }.map { it.contactLogin }.toSet()
        val contactsInTab = allContacts.filter { 
            it.login in tabLogins && it.login.lowercase(java.util.Locale.ROOT) !in ignoredLogins 
        }
        uiTabs.add(MainViewModel.TabUiModel(tab.id, tab.name, contactsInTab, contactsInTab.sumOf { it.unreadCount }))
    }
    
    return uiTabs.toList()
}
