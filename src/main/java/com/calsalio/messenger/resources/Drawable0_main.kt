/*
 * Declares the drawable fury as a lazily built resource pointing at one PNG under the shared
 * resource root, plus a collector that registers it by name.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.calsalio.messenger.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.calsalio.messenger.resources/"

@ResourceContentHash(-1210327050)
internal val Res.drawable.fury: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:fury",
    items = setOf(
      ResourceItem(setOf(), "${MD}drawable/fury.png", -1, -1),
    )
  )
}

@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key omits the drawable: prefix carried in the resource id.
  map.put("fury", Res.drawable.fury)
}
