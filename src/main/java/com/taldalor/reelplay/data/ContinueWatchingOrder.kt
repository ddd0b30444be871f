/*
 * Sorts map entries by their ProgressHit's updatedAt, newest first, because it compares o2 before
 * o1.
 */
package com.taldalor.reelplay.data

import kotlin.comparisons.compareValues

/** Más reciente primero. */
class ContinueWatchingOrder : Comparator<Map.Entry<String, ProgressHit>> {
    override fun compare(o1: Map.Entry<String, ProgressHit>, o2: Map.Entry<String, ProgressHit>): Int =
        compareValues(o2.value.updatedAt, o1.value.updatedAt)
}
