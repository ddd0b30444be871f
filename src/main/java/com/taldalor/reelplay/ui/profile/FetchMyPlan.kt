/*
 * Runs loadMyPlan on the IO dispatcher and returns its nullable plan result.
 */
package com.taldalor.reelplay.ui.profile

import com.taldalor.reelplay.data.MyPlan
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchMyPlan(api: ReelplayApi): MyPlan? =
    withContext(Dispatchers.IO) { api.loadMyPlan() }
