/*
 * Keeps one link's key name and value in a process-wide object, along with the last link string.
 * updateLink stores a pair, then clears it unless the value has enough underscore-separated parts
 * and a non-empty last part. The other members read parts of that stored pair.
 */
package sgt.o8app.ui.common

object OneLinkHelper {
    data class OneLinkValue(
        var keyName: String,
        var keyValue: String
    )

    private val oneLinkValue = OneLinkValue("", "")

    var lastLink: String? = null

    val keyName: String
        get() = oneLinkValue.keyName

    val keyValue: String
        get() = oneLinkValue.keyValue

    private fun setPair(keyName: String, keyValue: String) {
        oneLinkValue.keyName = keyName
        oneLinkValue.keyValue = keyValue
    }

    /**
     * Returns "" for an index past the end: with value "a_b", index 2 gives "".
     */
    fun getKeyPart(index: Int): String {
        val targetList = oneLinkValue.keyValue.split("_")
        return if (index > targetList.size - 1) "" else targetList[index]
    }

    fun matchesKeyName(keyName: String): Boolean {
        return oneLinkValue.keyName == keyName
    }

    fun isPartValid(minLength: Int): Boolean {
        val targetList = oneLinkValue.keyValue.split("_")
        // An empty value splits to [""], so it always fails here.
        val notEmpty = targetList.last().isNotEmpty()
        return targetList.size >= minLength && notEmpty
    }

    fun reset() {
        setPair("", "")
    }

    fun updateLink(keyName: String, keyValue: String, minLength: Int) {
        setPair(keyName, keyValue)
        // With value "a_b_" and minLength 3, the parts are ["a","b",""]; the last one is empty, so
        // the pair is cleared.
        if (!isPartValid(minLength)) reset()
    }
}
