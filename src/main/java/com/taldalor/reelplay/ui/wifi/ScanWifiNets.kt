package com.taldalor.reelplay.ui.wifi

import android.content.Context
import com.taldalor.reelplay.data.WifiSetup

/**
 * Scans for nearby networks through [WifiSetup].
 */
suspend fun scanWifiNets(context: Context): List<WifiSetup.Net> = WifiSetup.scan(context)
