package com.taldalor.reelplay

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.taldalor.reelplay.data.LiveCatalog
import com.taldalor.reelplay.ui.ReelplayApp
import com.taldalor.reelplay.ui.theme.ReelplayTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LiveCatalog holds Compose state: create it here, on the main thread, before a composition or a load reads it.
        LiveCatalog.events
        setContent { ReelplayTheme { ReelplayApp() } }
    }

    // Kiosco: la app queda fijada en pantalla cuando es device owner.
    override fun onResume() {
        super.onResume()
        if (BuildConfig.KIOSK) KioskOwner.enterLockTask(this)
    }

    // Kiosco: cada tecla pulsada alimenta la secuencia del D-pad que pide el PIN.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (BuildConfig.KIOSK && event.action == KeyEvent.ACTION_DOWN) feedDpadKey(event.keyCode)
        return super.dispatchKeyEvent(event)
    }

    // Al salir con un vídeo en curso, pasa a imagen en imagen.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (PlaybackSession.active && PipController.supported(this)) PipController.enter(this)
    }

    override fun onStop() {
        super.onStop()
        PlaybackSession.onBackgroundStop?.invoke()
    }
}
