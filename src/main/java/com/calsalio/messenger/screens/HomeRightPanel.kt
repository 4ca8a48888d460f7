package com.calsalio.messenger.screens

/** Right-column panels of the home screen. */
enum class HomeRightPanel { None, Profile, Settings, Storage, About, Search }
