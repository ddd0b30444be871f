/*
 * Suspends while the API lists member accounts, then returns that list unchanged.
 */
package com.taldalor.reelplay.ui.profile

import com.taldalor.reelplay.data.MemberAccount
import com.taldalor.reelplay.data.ReelplayApi

internal suspend fun loadAccounts(api: ReelplayApi): List<MemberAccount> =
    api.listAccounts()
