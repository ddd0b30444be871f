/*
 * Returns the plan from loadMyPlan as is; unlike the focus helpers, errors here reach the caller.
 */
package com.taldalor.reelplay.ui.profile

import com.taldalor.reelplay.data.MyPlan
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.CoroutineScope

class LoadMyPlanBlock(
    private val api: ReelplayApi,
) {
suspend operator fun invoke(scope: CoroutineScope): MyPlan {
            return api.loadMyPlan()
        }
}
