package com.taldalor.reelplay.ui.profile

import com.taldalor.reelplay.data.MemberAccount
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Carga la lista de cuentas. */
internal suspend fun fetchAccounts(api: ReelplayApi): List<MemberAccount> =
    withContext(Dispatchers.IO) { api.listAccounts() }
