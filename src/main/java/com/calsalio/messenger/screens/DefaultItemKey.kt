/*
 * Key function that returns null for every item it is given.
 */
package com.calsalio.messenger.screens

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
