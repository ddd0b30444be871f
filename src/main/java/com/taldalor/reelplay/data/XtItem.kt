/*
 * Immutable record of one item's id, title, optional year, poster and synopsis.
 */
package com.taldalor.reelplay.data

data class XtItem(val id: String, val title: String, val year: Int?, val poster: String, val synopsis: String)
