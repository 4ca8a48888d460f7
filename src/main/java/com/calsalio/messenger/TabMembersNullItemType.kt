/*
 * An item-type function that ignores its argument and always returns null.
 */
package com.calsalio.messenger

internal object TabMembersNullItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
