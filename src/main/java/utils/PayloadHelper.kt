/*
 * Converts ComplexPayload to and from JSON with one shared Gson instance; blank or unparseable
 * input yields null instead of throwing.
 */
package utils

import com.google.gson.Gson

object PayloadHelper {
    private val gson = Gson()
    fun toJson(payload: ComplexPayload): String = gson.toJson(payload)
    fun fromJson(json: String?): ComplexPayload? {
        if (json.isNullOrBlank()) return null
        return try { gson.fromJson(json.trim(), ComplexPayload::class.java) } catch (e: Exception) { null }
    }
}
