/*
 * Clears the uploads directory, then recreates the app database.
 */
package com.calsalio.messenger

import data.AppDatabase
import utils.wipeUploadsDir

fun MainViewModel.wipeAndRecreate() {
    wipeUploadsDir()
    AppDatabase.recreate()
}
