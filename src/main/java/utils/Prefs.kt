/*
 * Keeps string settings in a database table through a DAO and mirrors them in an in-memory map
 * guarded by one lock. The first get or put loads every row into the map, and later reads come
 * from the map alone. Each put, remove, clear or restore changes the map and then writes to the
 * database while still holding the lock, blocking the caller via runBlocking. Typed getters and
 * setters convert to and from strings. Five window-geometry keys survive clear().
 */
package utils

import data.AppSetting
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Properties
import data.AppDatabase
import data.MessengerDao
import kotlinx.coroutines.runBlocking

private fun legacyPrefsFile(): File =
    File(System.getProperty("user.home"), ".fury_messenger/prefs.properties")

/**
 * One-time migration for installations that still have `~/.fury_messenger/prefs.properties`:
 * copies all properties into the settings store and deletes the legacy file.
 */
fun migratePrefsFromFile() {
    // A missing path or a directory means there is nothing to migrate, so the call returns
    // quietly.
    val file = legacyPrefsFile()
    if (!file.isFile) return
    val props = Properties()
    // use closes the stream even if load throws; the exception then propagates and the file is
    // kept.
    FileInputStream(file).use { props.load(it) }
    val rows = props.stringPropertyNames().map { key ->
        AppSetting(key, props.getProperty(key).orEmpty())
    }
    // Rows are stored before the file is deleted, so a failed write leaves the file in place for a
    // later run.
    Prefs.writeMigrated(rows)
    // If deletion fails, the rows are already stored, and the next call writes them again.
    if (!file.delete()) {
        throw IOException("Cannot delete legacy prefs file: ${file.absolutePath}")
    }
}

object Prefs {
    /**
     * Guards both values and loaded; every accessor that touches them synchronizes on it.
     */
    private val lock = Any()
    /**
     * Insertion-ordered mirror of the settings table; it is internal so writeMigratedSettings can
     * rebuild it.
     */
    internal val values: MutableMap<String, String> = linkedMapOf()
    internal var loaded = false

    internal fun dao(): MessengerDao = AppDatabase.getDatabase().dao()

    /**
     * Callers must hold lock. The load runs once per process unless loaded is reset, and it blocks
     * the calling thread on the DAO query.
     */
    private fun ensureLoadedLocked() {
        if (loaded) return
        val rows = runBlocking { dao().getAllSettings() }
        values.clear()
        values.putAll(rows.associate { it.key to it.value })
        loaded = true
    }

    /**
     * Holding the lock keeps other accessors from reading the mirror while writeMigratedSettings
     * rebuilds it.
     */
    internal fun writeMigrated(rows: List<AppSetting>) {
        synchronized(lock) {
            runBlocking { writeMigratedSettings(rows) }
        }
    }
    /**
     * Returns a copy, so changing the result leaves the mirror untouched.
     */
    internal fun snapshot(): Map<String, String> = synchronized(lock) {
        ensureLoadedLocked()
        values.toMap()
    }

    /**
     * Setting loaded stops a later access from reloading over data. The database is replaced only
     * after the map is updated.
     */
    internal fun restore(data: Map<String, String>) {
        synchronized(lock) {
            values.clear()
            values.putAll(data)
            loaded = true
            runBlocking { replaceSettings(data) }
        }
    }

    fun getString(key: String, defaultValue: String? = null): String? = synchronized(lock) {
        ensureLoadedLocked()
        values[key] ?: defaultValue
    }

    fun putString(key: String, value: String) {
        synchronized(lock) {
            ensureLoadedLocked()
            values[key] = value
            runBlocking { dao().upsertSetting(AppSetting(key, value)) }
        }
    }

    /**
     * toBooleanStrictOrNull accepts only exactly "true" or "false", so "TRUE" or "1" yields
     * defaultValue.
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean =
        getString(key)?.toBooleanStrictOrNull() ?: defaultValue

    fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())

    fun getLong(key: String, defaultValue: Long = 0L): Long =
        getString(key)?.toLongOrNull() ?: defaultValue

    fun putLong(key: String, value: Long) = putString(key, value.toString())

    /**
     * "3000000000" overflows Int, so getInt returns the default even though getLong would parse
     * it.
     */
    fun getInt(key: String, defaultValue: Int = 0): Int =
        getString(key)?.toIntOrNull() ?: defaultValue

    fun putInt(key: String, value: Int) = putString(key, value.toString())

    fun getLongOrNull(key: String): Long? = getString(key)?.toLongOrNull()

    /**
     * A null removes the key, so getLongOrNull later returns null, not a stored string.
     */
    fun putLongOrNull(key: String, value: Long?) {
        if (value == null) {
            remove(key)
        } else {
            putString(key, value.toString())
        }
    }

    /**
     * The database delete runs even when the key was absent from the map.
     */
    fun remove(key: String) {
        synchronized(lock) {
            ensureLoadedLocked()
            values.remove(key)
            runBlocking { removeSetting(key) }
        }
    }

    // Clears all settings except the window geometry.
    fun clear() = synchronized(lock) {
        ensureLoadedLocked()
        // Copies out the WINDOW_KEYS entries before the map is emptied.
        val windowPrefs = values.filterKeys { it in WINDOW_KEYS }
        values.clear()
        values.putAll(windowPrefs)
        loaded = true
        // Deletes every row, then re-inserts the saved window rows. The second step is skipped
        // when none were stored.
        runBlocking {
            dao().deleteAllSettings()
            if (windowPrefs.isNotEmpty()) {
                dao().upsertSettings(windowPrefs.map { AppSetting(it.key, it.value) })
            }
        }
    }

    /**
     * Reads the "auth" key; an absent or non-boolean value gives false.
     */
    fun hasAuth(): Boolean = getBoolean("auth", false)

    fun loadWindowGeometry(): WindowGeometry? {
        val width = getInt(KEY_WINDOW_W, 0)
        val height = getInt(KEY_WINDOW_H, 0)
        // With a width of 800 and a missing height, the call returns null. A missing x or y just
        // becomes 0.
        if (width <= 0 || height <= 0) return null
        return WindowGeometry(
            x = getInt(KEY_WINDOW_X, 0),
            y = getInt(KEY_WINDOW_Y, 0),
            width = width,
            height = height,
            maximized = getBoolean(KEY_WINDOW_MAX, false),
        )
    }

    fun saveWindowGeometry(geometry: WindowGeometry) {
        // Goes through putAll so all five keys are written in a single batch, and only the changed
        // ones.
        putAll(
            mapOf(
                KEY_WINDOW_X to geometry.x.toString(),
                KEY_WINDOW_Y to geometry.y.toString(),
                KEY_WINDOW_W to geometry.width.toString(),
                KEY_WINDOW_H to geometry.height.toString(),
                KEY_WINDOW_MAX to geometry.maximized.toString()
            )
        )
    }

    private fun putAll(entries: Map<String, String>) {
        if (entries.isEmpty()) return
        synchronized(lock) {
            ensureLoadedLocked()
            // If only window_x differs from the map, one row is upserted. If nothing differs, the
            // next line returns with no database call.
            val changedEntries = entries.filter { values[it.key] != it.value }
            // This return exits putAll from inside the inline synchronized block, which releases
            // the lock.
            if (changedEntries.isEmpty()) return
            changedEntries.forEach { values[it.key] = it.value }
            runBlocking {
                dao().upsertSettings(changedEntries.map { AppSetting(it.key, it.value) })
            }
        }
    }

    data class WindowGeometry(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val maximized: Boolean,
    )

    private const val KEY_WINDOW_X = "window_x"
    private const val KEY_WINDOW_Y = "window_y"
    private const val KEY_WINDOW_W = "window_w"
    private const val KEY_WINDOW_H = "window_h"
    private const val KEY_WINDOW_MAX = "window_max"
    /**
     * The only keys clear() keeps.
     */
    private val WINDOW_KEYS = setOf(
        KEY_WINDOW_X,
        KEY_WINDOW_Y,
        KEY_WINDOW_W,
        KEY_WINDOW_H,
        KEY_WINDOW_MAX
    )
}
