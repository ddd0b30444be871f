/*
 * Sorts sport events by cdt: exactly "EN VIVO" first, then values starting with "en ", then all
 * others.
 */
package com.taldalor.reelplay.data

class SportEventOrder : Comparator<SportEvent> {
    override fun compare(a: SportEvent, b: SportEvent): Int {
        fun rank(e: SportEvent) = when {
            e.cdt == "EN VIVO" -> 0
            e.cdt.startsWith("en ") -> 1
            else -> 2
        }
        return rank(a).compareTo(rank(b))
    }
}
