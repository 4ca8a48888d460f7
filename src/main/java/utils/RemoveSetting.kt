/*
 * Deletes one setting row by key through the Prefs DAO.
 */
package utils

internal suspend fun removeSetting(key: String) {
    Prefs.dao().deleteSetting(key)
}
