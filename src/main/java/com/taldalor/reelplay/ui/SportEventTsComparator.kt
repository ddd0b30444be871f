/*
 * Sorts SportEvent values by ascending ts; any other argument type fails the cast.
 */
package com.taldalor.reelplay.ui

import com.taldalor.reelplay.data.SportEvent

class SportEventTsComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int =
        compareValues((a as SportEvent).ts, (b as SportEvent).ts)
}
