/*
 * Strips or detects a fixed character set in nullable text; the String-argument overloads split
 * their set into chars and defer to the CharArray versions, which test one character at a time.
 */
package net.raltenix.drumsequencer.utils

object StringUtils {
    /**
     * In a raw string the backslash is literal, so it appears twice here; the repeat only reruns a
     * harmless replace or check.
     */
    const val annoyingCharacters = """/\\:;|*"""

    /**
     * Inner matches become spaces and only end spaces are trimmed, so "a/b" gives "a b" and "/x:"
     * gives "x".
     */
    fun removeAnnoyingCharacters(srcText: String?): String =
        removeCharacters(srcText, annoyingCharacters).trim()
    fun removeCharacters(srcText: String?, charactersText: String): String =
        removeCharacters(srcText, charactersText.toCharArray(), " ")
    fun removeCharacters(srcText: String?, escapeCharacters: CharArray,
                                 replaceString: String): String {
        var newText: String? = srcText
        for (item in escapeCharacters) {
            // A null input stays null through every safe call, so it comes back as "".
            newText = newText?.replace(item.toString(), replaceString)
        }
        return newText ?: ""
    }

    // Checks if a text contains characters that are annoying in system file names
    fun containsAnnoyingCharacters(srcText: String?): Boolean =
        containsCharacters(srcText, annoyingCharacters)
    fun containsCharacters(srcText: String?, charactersText: String): Boolean =
        containsCharacters(srcText, charactersText.toCharArray())
    fun containsCharacters(srcText: String?, escapeCharacters: CharArray): Boolean {
        for (item in escapeCharacters) {
            // A null srcText compares as not true, so the method returns false.
            if (srcText?.contains(item) == true) {
                return true
            }
        }
        return false
    }
}
