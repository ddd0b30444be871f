/*
 * Looks up now/next programme data for a list of channels through ProviderEpg, using the app's
 * cache directory.
 */
package com.taldalor.reelplay.ui.live

import android.content.Context
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.ProviderEpg

internal suspend fun fetchNowNextList(
    context: Context,
    chans: List<LiveChannel>,
): Map<String, ProviderEpg.NowNext> =
    ProviderEpg.nowNextFor(context.cacheDir, chans)
