package com.calsalio.messenger

import unnamed.CyberSplashScreen

/**
 * Thin wrapper; all hiding behaviour lives in CyberSplashScreen.hide.
 */
private suspend fun hideSplash(splash: CyberSplashScreen) {
    splash.hide()
}
