/*
 * Reads the OS name once, lowercased, and matches substrings against it.
 */
package platform

/** Host OS detection. */
object Os {
    private val name: String = System.getProperty("os.name").orEmpty().lowercase()

    val isWindows: Boolean get() = name.contains("win")

    val isLinux: Boolean get() = name.contains("linux")
}
