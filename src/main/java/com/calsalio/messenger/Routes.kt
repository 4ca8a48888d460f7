package com.calsalio.messenger

/**
 * Route names used as navigation destination strings.
 */
object Routes {
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val HOME = "home"
}
