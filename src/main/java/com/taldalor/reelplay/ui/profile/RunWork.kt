package com.taldalor.reelplay.ui.profile

/**
 * Runs work directly in the caller's context, not on IO.
 * The block cannot suspend and runs inline; its exceptions reach the caller.
 */
internal suspend fun runWork(work: () -> Unit) = work()
