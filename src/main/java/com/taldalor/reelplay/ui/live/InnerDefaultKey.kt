package com.taldalor.reelplay.ui.live

/** Default (no-op) content type for the channel lists. */
private val InnerDefaultContentType: (Any?) -> Any? = { null }
