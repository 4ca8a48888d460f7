package com.calsalio.messenger

import data.Contact
import data.TabMember
import data.UserTab

/**
 * Утилита для фильтрации контактов, которые находятся в системных вкладках игнора
 */
fun ignoreContacts(
    allContacts: List<Contact>,
    userTabs: List<UserTab>,
    members: List<TabMember>
): List<Contact> {
    // Находим ID системной вкладки игнора
    val ignoreTabIds = userTabs.filter { IgnoreTab.isSystem(it.name) }.map { it.id }.toSet()
    // Находим логины всех, кто в ней состоит
    val ignoredLogins = members.filter { it.tabId in ignoreTabIds }.map { it.contactLogin.lowercase() }.toSet()

    // Возвращаем контакты из вкладок игнора
    return allContacts.filter { it.login.lowercase() in ignoredLogins }
}
