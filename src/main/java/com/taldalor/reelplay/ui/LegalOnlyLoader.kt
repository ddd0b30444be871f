package com.taldalor.reelplay.ui

import com.taldalor.reelplay.data.ReelplayApi

// Returns the current legal-only flag for the account plan.
suspend fun ReelplayApi.loadLegalOnly(): Boolean =
    this.loadMyPlan().legalOnly
