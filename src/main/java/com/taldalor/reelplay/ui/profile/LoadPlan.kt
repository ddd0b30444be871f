/*
 * Suspends on the API's loadMyPlan call and returns the plan unchanged.
 */
package com.taldalor.reelplay.ui.profile

import com.taldalor.reelplay.data.MyPlan
import com.taldalor.reelplay.data.ReelplayApi

internal suspend fun loadPlan(api: ReelplayApi): MyPlan = api.loadMyPlan()
