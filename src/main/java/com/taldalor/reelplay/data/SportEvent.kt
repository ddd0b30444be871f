/*
 * Holds one event as immutable values; the first eight fields are required, and the rest default
 * to empty strings, or to zero for ts.
 */
package com.taldalor.reelplay.data

data class SportEvent(
    val id: String,
    val name: String,
    val league: String,
    val time: String,
    val badge: String,
    val awayBadge: String,
    val score: String,
    val cdt: String,
    val home: String = "",
    val away: String = "",
    val round: String = "",
    val localTime: String = "",
    val leagueId: String = "",
    val season: String = "",
    val dayLabel: String = "",
    val ts: Long = 0,
    val epgCh: String = ""
)
