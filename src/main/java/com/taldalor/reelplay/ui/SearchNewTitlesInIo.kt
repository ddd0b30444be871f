/*
 * Moves searchNewTitles, with its two provider searches and catalog registration, onto the IO
 * dispatcher.
 */
package com.taldalor.reelplay.ui

import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends the caller until the filtered new titles are returned.
 */
internal suspend fun searchNewTitlesInIo(
    api: ReelplayApi,
    q: String,
    titles: List<DemoTitle>,
): List<DemoTitle> = withContext(Dispatchers.IO) { searchNewTitles(api, q, titles) }
