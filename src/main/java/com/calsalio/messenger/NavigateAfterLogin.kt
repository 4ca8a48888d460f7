/*
 * Sends a logged-out user to login, and sends a logged-in user who is still on login or register
 * to home. Both navigations clear the whole back stack, so Back cannot return to earlier screens.
 */
package com.calsalio.messenger

import androidx.navigation.NavHostController

suspend fun startDestinationEffect(navController: NavHostController, viewModel: MainViewModel) {
    if (!viewModel.isLoggedIn) {
        navController.navigate(Routes.LOGIN) {
            popUpTo(0) { inclusive = true }
        }
    } else {
        val currentRoute = navController.currentBackStackEntry?.destination?.route
        // A logged-in user on any other route is left where they are.
        if (currentRoute == Routes.LOGIN || currentRoute == Routes.REGISTER) {
            navController.navigate(Routes.HOME) {
                popUpTo(0) { inclusive = true }
            }
        }
    }
}
