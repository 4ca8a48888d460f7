/*
 * Hides the given splash screen as a one-shot suspend effect.
 */
package com.calsalio.messenger

suspend fun splashEffect(splash: CyberSplashScreen) {
    splash.hide()
}
