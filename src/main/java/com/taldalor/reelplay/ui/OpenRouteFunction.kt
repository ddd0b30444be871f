package com.taldalor.reelplay.ui

import androidx.navigation.NavHostController

// Opens the given route on the navigation controller.
class OpenRouteFunction(
    private val nav: NavHostController
) : (String) -> Unit {
    /**
     * Lets the controller be passed wherever a (String) -> Unit callback is expected.
     */
    override fun invoke(route: String) {
        open(nav, route)
    }
}
