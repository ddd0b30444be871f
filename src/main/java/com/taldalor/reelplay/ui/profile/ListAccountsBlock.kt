/*
 * Returns the API's member account list unchanged; any exception from listAccounts propagates to
 * the caller uncaught.
 */
package com.taldalor.reelplay.ui.profile

import com.taldalor.reelplay.data.MemberAccount
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.CoroutineScope

class ListAccountsBlock(
    private val api: ReelplayApi,
) {
suspend operator fun invoke(scope: CoroutineScope): List<MemberAccount> {
            return api.listAccounts()
        }
}
