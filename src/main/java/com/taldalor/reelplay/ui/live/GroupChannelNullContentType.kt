package com.taldalor.reelplay.ui.live

/** Default (no-op) content type for the channel lists. */
internal val GroupChannelNullContentType: (Any?) -> Any? = { null }
