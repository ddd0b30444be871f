package com.taldalor.reelplay.ui.components

import com.taldalor.reelplay.data.LiveCatalog
import com.taldalor.reelplay.data.LiveChannel

/** Orders channels by descending score; manually chosen channels get a bonus of 100. */
class ChannelScoreComparator(
    private val manual: List<LiveChannel>,
) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // A manual channel ranks first unless the other's feed score is at least 100 higher.
        val sa = LiveCatalog.feedScore((a as LiveChannel).name) + if (manual.contains(a)) 100 else 0
        val sb = LiveCatalog.feedScore((b as LiveChannel).name) + if (manual.contains(b)) 100 else 0
        // Swapping sb and sa sorts in descending order; 130 against 30 puts a first.
        return compareValues(sb, sa)
    }
}
