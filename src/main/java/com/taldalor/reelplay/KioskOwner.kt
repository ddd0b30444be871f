package com.taldalor.reelplay

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.UserManager
import com.taldalor.reelplay.data.WifiSetup

/** Administrador del dispositivo (device owner) del kiosco: modo de tarea bloqueada, instalación de
 *  actualizaciones y permisos de Wi-Fi. Fuera de device owner todo es no-op. */
class KioskOwner : DeviceAdminReceiver() {
    companion object {
        private fun admin(context: Context) = ComponentName(context, KioskOwner::class.java)
        private fun dpm(context: Context) = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        fun isOwner(context: Context) = dpm(context).isDeviceOwnerApp(context.packageName)

        // Fija la app en pantalla (lock task) si somos device owner.
        fun enterLockTask(activity: Activity) {
            if (!isOwner(activity)) return
            dpm(activity).setLockTaskPackages(admin(activity), arrayOf(activity.packageName))
            runCatching { activity.startLockTask() }
        }

        fun exitLockTask(activity: Activity) {
            runCatching { activity.stopLockTask() }
        }

        // Deja correr el instalador de paquetes dentro del modo kiosco y permite instalar el APK.
        fun prepareApkInstall(activity: Activity) {
            if (!isOwner(activity)) return
            val installers = activity.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://x/a.apk"), "application/vnd.android.package-archive"), 0,
            ).map { it.activityInfo.packageName }
            dpm(activity).setLockTaskPackages(admin(activity), (listOf(activity.packageName) + installers).distinct().toTypedArray())
            dpm(activity).clearUserRestriction(admin(activity), UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
        }

        // Concede a la app sus propios permisos de Wi-Fi/ubicación como device owner.
        fun grantWifiPerms(context: Context) {
            if (!isOwner(context)) return
            WifiSetup.permsNeeded(context).forEach {
                dpm(context).setPermissionGrantState(admin(context), context.packageName, it, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            }
        }
    }
}
