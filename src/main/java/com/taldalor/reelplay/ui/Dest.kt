/*
 * Fixed route patterns whose brace segments are placeholders for arguments.
 */
package com.taldalor.reelplay.ui

internal object Dest {
    const val Browse = "browse"
    const val Detail = "detail/{id}"
    /**
     * fromStart is a query argument and id is a path segment.
     */
    const val Player = "player/{id}?fromStart={fromStart}"
    const val Search = "search"
    const val Profile = "profile"
    const val LivePlayer = "live-player/{num}?chid={chid}"
}
