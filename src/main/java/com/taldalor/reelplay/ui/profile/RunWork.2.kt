package com.taldalor.reelplay.ui.profile

/**
 * The block cannot suspend and runs inline; its exceptions reach the caller.
 */
internal suspend fun runWork(work: () -> Unit) {
    work()
}
