package com.taldalor.reelplay.ui.profile

/**
 * Runs work directly in the caller's context, not on IO.
 */
private suspend fun runWork(work: () -> Unit) = work()
