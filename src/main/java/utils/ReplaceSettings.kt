package utils

import data.AppSetting

/**
 * Replaces all stored settings with [data].
 */
internal suspend fun replaceSettings(data: Map<String, String>) {
    val dao = Prefs.dao()
    // Every stored setting is replaced, so keys absent from data are dropped.
    dao.replaceAllSettings(data.map { (k, v) -> AppSetting(k, v) })
}
