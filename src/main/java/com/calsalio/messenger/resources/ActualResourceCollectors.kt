/*
 * Builds name-to-resource lookup maps on Res, one per resource kind, each filled once on first
 * access through a lazy delegate. Only the drawable map receives entries, from the collector that
 * registers drawables by short name; the string, string array, plural and font maps stay empty.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.calsalio.messenger.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The map of drawable names to resources (no expect/actual split in this single-platform build).
 */
@PublishedApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().apply {
        // Hands the map under construction to the collector, which fills it before lazy stores it
        // as a read-only Map.
        _collectMainDrawable0Resources(this)
    }
}
@PublishedApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().apply {
        
    }
}
@PublishedApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().apply {
        
    }
}
@PublishedApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().apply {
        
    }
}
@PublishedApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().apply {
        
    }
}
