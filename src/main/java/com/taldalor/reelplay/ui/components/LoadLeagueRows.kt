/*
 * Fetches the league table rows for an event by passing its leagueId and season to
 * loadLeagueTable, suspending until it returns.
 */
package com.taldalor.reelplay.ui.components

import com.taldalor.reelplay.data.LeagueRow
import com.taldalor.reelplay.data.SportEvent
import com.taldalor.reelplay.data.loadLeagueTable

internal suspend fun loadLeagueRows(ev: SportEvent): List<LeagueRow> =
    loadLeagueTable(ev.leagueId, ev.season)
