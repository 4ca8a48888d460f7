package utils

import data.AppSetting

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Properties

private fun legacyPrefsFile(): File =
    File(System.getProperty("user.home"), ".fury_messenger/prefs.properties")

/**
 * One-time migration for installations that still have `~/.fury_messenger/prefs.properties`:
 * copies all properties into the settings store and deletes the legacy file.
 */
fun migratePrefsFromFile() {
    val file = legacyPrefsFile()
    // No legacy file means nothing to migrate, so this returns quietly.
    if (!file.isFile) return
    val props = Properties()
    FileInputStream(file).use { props.load(it) }
    // Each property becomes one row; a missing value is stored as empty.
    val rows = props.stringPropertyNames().map { key ->
        AppSetting(key, props.getProperty(key).orEmpty())
    }
    Prefs.writeMigrated(rows)
    // Rows are written before deletion, so a failed delete leaves data migrated but throws.
    if (!file.delete()) {
        throw IOException("Cannot delete legacy prefs file: ${file.absolutePath}")
    }
}
