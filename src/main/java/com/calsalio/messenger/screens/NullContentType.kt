/*
 * A content-type lambda that ignores its argument and always returns null.
 */
package com.calsalio.messenger.screens

val NullContentType: (Any?) -> Any? = { _: Any? -> null }
