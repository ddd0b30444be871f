/*
 * Runs one refresh pass: the update check first, then the home catalog refresh only when the user
 * is logged in. The caller's Compose state holders are passed straight through to both.
 */
package com.taldalor.reelplay.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.AppUpdateStatus
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.LiveCountry
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.SessionStore

internal suspend fun observeApp(
    context: Context,
    store: SessionStore,
    api: ReelplayApi,
    appUpdate: MutableState<AppUpdateStatus?>,
    loggedIn: MutableState<Boolean>,
    titles: MutableState<List<DemoTitle>>,
    continueWatching: MutableState<List<DemoTitle>>,
    liveCountries: MutableState<List<LiveCountry>>,
    planLabel: MutableState<String>,
    catalogReady: MutableState<Boolean>,
    heavyTailDone: MutableState<Boolean>,
    catalogError: MutableState<String>,
) {
    refreshAppUpdate(context, store, api, appUpdate)
    // loggedIn is read after the update check returns, so a logout during that check skips the
    // home refresh.
    if (loggedIn.value) {
        refreshHome(
            api,
            titles,
            continueWatching,
            liveCountries,
            planLabel,
            catalogReady,
            store,
            heavyTailDone,
            context,
            catalogError,
            loggedIn,
        )
    }
}
