/*
 * Converts edit/delete and reaction payloads to and from JSON with one shared Gson instance.
 * Decoding returns null for null, empty or blank text and for any exception Gson throws, so
 * callers get no error detail.
 */
package utils

import com.google.gson.Gson

object ActionHelper {
    private val gson = Gson()

    fun toJson(payload: EditDeletePayload): String = gson.toJson(payload)

    fun fromJson(json: String?): EditDeletePayload? {
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson(json, EditDeletePayload::class.java)
        } catch (_: Exception) {
            null
        }
    }

    fun reactionToJson(payload: ReactionPayload): String = gson.toJson(payload)

    fun reactionFromJson(json: String?): ReactionPayload? {
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson(json, ReactionPayload::class.java)
        } catch (_: Exception) {
            null
        }
    }
}
