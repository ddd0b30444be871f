/*
 * Downloads an update APK to the app cache off the main thread, streaming percent progress into
 * updateProgress, then hands it to the system installer through a FileProvider content URI. Errors
 * go to updateError, and progress resets to null however it ends.
 */
package com.taldalor.reelplay.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.taldalor.reelplay.KioskOwner
import com.taldalor.reelplay.data.AppUpdateStatus
import com.taldalor.reelplay.data.ReelplayApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installUpdate(
    context: Context,
    updatePrompt: AppUpdateStatus,
    api: ReelplayApi,
    url: String,
    updateProgress: MutableState<Int?>,
    appUpdate: MutableState<AppUpdateStatus?>,
    updateError: MutableState<String>,
) {
    try {
        val apk = withContext(Dispatchers.IO) {
            val target = File(context.cacheDir, "updates/reelplay-latest.apk")
            api.downloadApk(url, target) { pct ->
                updateProgress.value = pct
            }
            target
        }
        // The authority must match a declared provider, or this throws and the catch reports the
        // message.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk,
        )
        (context as? Activity)?.let { KioskOwner.prepareApkInstall(it) }
        // NEW_TASK allows starting from a non-Activity context; the read grant lets the installer
        // open the URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
        // A forced update keeps its prompt open
        if (!updatePrompt.force) appUpdate.value = null
    } catch (e: Exception) {
        updateError.value = e.message ?: "No se pudo descargar"
    } finally {
        updateProgress.value = null
    }
}
