/*
 * When invoked with a coroutine scope, passes the captured channel's id to onReportDead.
 */
package com.taldalor.reelplay.ui.live

import com.taldalor.reelplay.data.LiveChannel
import kotlinx.coroutines.CoroutineScope

/** Reporta el canal como caído. */
internal class ReportDeadChannel(
    private val onReportDead: (String) -> Unit,
    private val ch: LiveChannel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onReportDead(ch.id)
    }
}
