/*
 * Holds a group name with its count as an immutable value compared by content.
 */
package com.taldalor.reelplay.data

data class XtGroup(val name: String, val count: Int)
