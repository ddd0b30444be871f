package com.taldalor.reelplay.ui.profile

/**
 * Internal, so the profile screens can use it.
 */
internal enum class MemberFilter { All, Active, Ending, None, Suspended }
