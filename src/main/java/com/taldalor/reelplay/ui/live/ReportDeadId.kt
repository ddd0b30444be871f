/*
 * A suspend callback that, when invoked with a scope, forwards its stored id unchanged to
 * onReportDead.
 */
package com.taldalor.reelplay.ui.live

import kotlinx.coroutines.CoroutineScope

/** Reporta el id como caído. */
internal class ReportDeadId(
    private val onReportDead: (String) -> Unit,
    private val id: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onReportDead(id)
    }
}
