package com.taldalor.reelplay.ui

import androidx.navigation.NavHostController

/** Referencia a la función open de LoggedInApp. */
internal class LoggedInOpen(
    private val nav: NavHostController,
) : (String) -> Unit {
    override fun invoke(id: String) = loggedInAppOpen(nav, id)
}
