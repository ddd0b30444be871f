/*
 * Holds one row of a league standings table as plain immutable values.
 */
package com.taldalor.reelplay.data

/**
 * Only rank, team, played, points and form are required; other counts default to zero and the logo
 * defaults to empty.
 */
data class LeagueRow(val rank: Int, val team: String, val played: Int, val points: Int, val form: String,
    val wins: Int = 0, val ties: Int = 0, val losses: Int = 0, val gf: Int = 0, val gc: Int = 0,
    val dif: Int = 0, val logo: String = "")
