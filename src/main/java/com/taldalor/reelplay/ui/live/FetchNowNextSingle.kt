/*
 * Fetches now/next programme data for one channel by wrapping it in a single-element list for
 * ProviderEpg's batch lookup.
 */
package com.taldalor.reelplay.ui.live

import android.content.Context
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.ProviderEpg
import kotlin.collections.listOf

private suspend fun fetchNowNextSingle(
    context: Context,
    channel: LiveChannel,
): Map<String, ProviderEpg.NowNext> =
    ProviderEpg.nowNextFor(context.cacheDir, listOf(channel))
