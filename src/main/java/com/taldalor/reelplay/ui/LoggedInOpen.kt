package com.taldalor.reelplay.ui

import androidx.navigation.NavHostController

/** Referencia a la función open de LoggedInApp. */
internal class LoggedInOpen(
    private val nav: NavHostController,
) : (String) -> Unit {
    override fun invoke(name: String) = loggedInAppOpen(nav, name)
}
