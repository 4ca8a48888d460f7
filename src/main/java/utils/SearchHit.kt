/*
 * Immutable search result record; every field has a default, so a hit can be built from partial
 * data.
 */
package utils

data class SearchHit(

    val id: String = "",
    val name: String = "",
    val isGroup: Boolean = false,
    val isChannel: Boolean = false,
    val description: String = "",
    val count: Int = 0,
    val avatar: String = ""
)
