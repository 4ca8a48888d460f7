/*
 * Holds the last floating window geometry, always stored as not maximized.
 */
package com.calsalio.messenger

import utils.Prefs

class LastFloatingWindow(savedWindow: Prefs.WindowGeometry?) {
    var geometry: Prefs.WindowGeometry? = savedWindow?.copy(maximized = false)
}
