/*
 * Upserts the migrated rows, skipping an empty list. It then rebuilds the Prefs map from every
 * stored row and marks it loaded. Prefs.writeMigrated calls it under Prefs' lock.
 */
package utils

import data.AppSetting

internal suspend fun writeMigratedSettings(rows: List<AppSetting>) {
    val dao = Prefs.dao()
    if (rows.isNotEmpty()) {
        dao.upsertSettings(rows)
    }
    // Reload the in-memory mirror from the store
    val all = dao.getAllSettings()
    Prefs.values.clear()
    for (row in all) {
        Prefs.values[row.key] = row.value
    }
    Prefs.loaded = true
}
