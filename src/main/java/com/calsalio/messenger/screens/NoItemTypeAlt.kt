/*
 * Same as NoItemType: it ignores its argument and always returns null.
 */
package com.calsalio.messenger.screens

private object NoItemTypeAlt : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
