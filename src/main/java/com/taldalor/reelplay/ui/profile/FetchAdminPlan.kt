/*
 * Fetches the plan through loadMyPlan on the IO dispatcher; the result may be null.
 */
package com.taldalor.reelplay.ui.profile

import com.taldalor.reelplay.data.MyPlan
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchAdminPlan(api: ReelplayApi): MyPlan? =
    withContext(Dispatchers.IO) { api.loadMyPlan() }
