package com.taldalor.reelplay

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** feedDpadKey: up, up, down, down, left, right, left, right asks for the kiosk PIN; never consumes a key. */
@RunWith(RobolectricTestRunner::class)
class KioskRulesTest {
    private val seq = listOf(19, 19, 20, 20, 21, 22, 21, 22)

    /** Starts from a clean sequencer (any other key resets it), feeds [keys], tells whether the PIN was asked. */
    private fun asks(keys: List<Int>, pauseAfter: Int = -1): Boolean {
        kioskAskPin = false
        feedDpadKey(66)
        keys.forEachIndexed { i, k ->
            assertFalse(feedDpadKey(k))
            if (i == pauseAfter) Thread.sleep(2100)
        }
        return kioskAskPin.also { kioskAskPin = false }
    }

    @Test fun dpadSequenceAsksForThePin() {
        assertTrue(asks(seq))
        assertFalse(asks(seq.dropLast(1)))
        assertFalse(asks(seq.take(4) + 66 + seq.drop(4)))     // a wrong key drops the progress
        assertTrue(asks(listOf(19, 19) + seq))                // the first key again restarts at 1, not 0
        assertFalse(asks(seq, pauseAfter = 3))                // a pause over 2 s starts again
    }
}
