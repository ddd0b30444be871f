package com.taldalor.reelplay.ui.profile

/**
 * Private to this file, so only code here can use it.
 */
private enum class MemberFilter { All, Active, Ending, None, Suspended }
