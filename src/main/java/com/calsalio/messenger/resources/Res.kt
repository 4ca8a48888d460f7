/*
 * Roots the app's bundled resources: readBytes and getUri prefix a relative path with the package
 * resource directory, and the nested empty objects serve as receivers for per-kind extension
 * properties.
 */
package com.calsalio.messenger.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {

  /**
   * Suspends while the library loads the resource's bytes.
   */
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/com.calsalio.messenger.resources/" + path)

  public fun getUri(path: String): String =
    getResourceUri("composeResources/com.calsalio.messenger.resources/" + path)

  @OptIn(InternalResourceApi::class)
  public object drawable

  @OptIn(InternalResourceApi::class)
  public object string

  @OptIn(InternalResourceApi::class)
  public object array

  @OptIn(InternalResourceApi::class)
  public object plurals

  @OptIn(InternalResourceApi::class)
  public object font
}
