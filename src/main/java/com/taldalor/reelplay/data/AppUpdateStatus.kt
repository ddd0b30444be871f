/*
 * Carries one update-check result: availability, latest version, APK link, force flag and message.
 */
package com.taldalor.reelplay.data

data class AppUpdateStatus(
    val updateAvailable: Boolean,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val force: Boolean,
    val message: String
)
