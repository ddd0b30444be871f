/*
 * Guards leaving kiosk mode behind a PIN. Seven background taps in KioskUnlock, or the D-pad
 * pattern fed key by key into feedDpadKey, set the shared kioskAskPin flag, and KioskPinDialog
 * shows itself whenever that flag is true. askKioskPin reuses the same dialog with a caller's own
 * follow-up action. On a correct PIN the dialog runs that action, or by default exitToLauncher.
 * All of this state lives in top-level variables, so KioskPinDialog must be composed somewhere for
 * either trigger to show anything.
 */
package com.taldalor.reelplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelNavy
import com.taldalor.reelplay.ui.theme.ReelSurface
import com.taldalor.reelplay.ui.theme.ReelText

// Kiosco: 7 toques en el fondo = pedir PIN de 5 cifras; con la clave correcta ->
// salir al launcher. Un PIN incorrecto se indica en el dialogo.

const val KIOSK_PIN = "77080"
private const val TAPS_NEEDED = 7

/**
 * Sequencer position and time of the last key, kept at top level so progress survives
 * recomposition and is shared by every caller of feedDpadKey.
 */
private var seqLastAt = 0L
private var seqPos = 0

/**
 * Compose state, so setting it from a key handler or tap callback recomposes KioskPinDialog.
 */
var kioskAskPin by mutableStateOf(false)
var kioskAtRoot by mutableStateOf(true)
/**
 * Cleared on close and on success, so a stale action never runs on a later unlock.
 */
private var kioskPinAction by mutableStateOf<(() -> Unit)?>(null) // tras el PIN

// Secuencia del D-pad: arriba, arriba, abajo, abajo, izq., der., izq., der.
private val DPAD_SEQ = intArrayOf(19, 19, 20, 20, 21, 22, 21, 22)

// PIN de salida: el de la configuración gestionada del equipo (clave "kiosk_pin"); sin ella, KIOSK_PIN.
fun kioskPin(context: Context): String =
    (context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager).applicationRestrictions?.getString("kiosk_pin") ?: KIOSK_PIN

// Pide el PIN y, si es correcto, ejecuta onOk.
fun askKioskPin(onOk: () -> Unit) { kioskPinAction = onOk; kioskAskPin = true }

// Alimenta el secuenciador de teclas (pausa de mas de 2 s = empezar de nuevo).
// Devuelve siempre false: no consume la tecla.
fun feedDpadKey(keyCode: Int): Boolean {
    val now = System.currentTimeMillis()
    if (now - seqLastAt > 2000) seqPos = 0
    seqLastAt = now
    // A wrong key drops progress, except that the first key of the pattern restarts at 1; for
    // example, at position 2 another first key gives 1, not 2.
    seqPos = when (keyCode) {
        DPAD_SEQ[seqPos] -> seqPos + 1
        DPAD_SEQ[0] -> 1
        else -> 0
    }
    // Resetting to 0 here keeps seqPos inside DPAD_SEQ for the next lookup.
    if (seqPos == DPAD_SEQ.size) {
        seqPos = 0
        kioskAskPin = true  // igual que los 7 toques: PIN de 5 para salir
    }
    return false
}

// Suelta el modo kiosco y abre el primer launcher del dispositivo que no sea esta app.
fun exitToLauncher(context: Context) {
    (context as? Activity)?.let { KioskOwner.exitLockTask(it) }
    val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    // Picks the first home activity outside this package; if there is none, nothing is started.
    val resolved = context.packageManager.queryIntentActivities(home, 0)
        .firstOrNull { it.activityInfo.packageName != context.packageName }
    if (resolved != null) {
        context.startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

// Capa del kiosco: tocar siete veces pide el PIN.
@Composable
fun KioskUnlock(modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) {
    var taps by remember { mutableIntStateOf(0) }
    Box(
        modifier.pointerInput(Unit) {
            // Taps are counted with no time limit, so seven taps spread out still trigger the
            // prompt.
            detectTapGestures(onTap = {
                taps += 1
                if (taps >= TAPS_NEEDED) { taps = 0; kioskAskPin = true }
            })
        },
    ) { content() }
}

// Dialogo de PIN de 5 cifras: teclado numerico de la app (tambien con D-pad).
@Composable
fun KioskPinDialog() {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    // Resets both the shared flag and action and the local entry, so the next opening starts
    // clean.
    fun close() { kioskAskPin = false; kioskPinAction = null; pin = ""; error = false }
    fun press(key: String) {
        when (key) {
            "⌫" -> pin = pin.dropLast(1)
            "C" -> pin = ""
            else -> if (pin.length < 8) pin += key
        }
        error = false
        // The action is copied and the state cleared before it runs, so an action that calls
        // askKioskPin again is not wiped out afterwards.
        if (pin == kioskPin(context)) { kioskAskPin = false; pin = ""; val action = kioskPinAction; kioskPinAction = null; (action ?: { exitToLauncher(context) })() }
        else if (pin.length == 5) { error = true; pin = "" } // PIN incorrecto: reintentar
    }
    // The helpers and remembered state are set up before this return, so they exist whether or not
    // the dialog shows.
    if (!kioskAskPin) return
    AlertDialog(
        onDismissRequest = ::close,
        confirmButton = {},
        dismissButton = { TextButton(onClick = ::close) { Text("Cancelar", color = ReelText) } },
        title = {},
        text = {
            var focusedKey by remember { mutableStateOf("") }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(if (error) "Clave incorrecta" else "Clave", color = ReelText, fontSize = 18.sp)
                Spacer(Modifier.height(10.dp))
                // Shows filled and empty dots for a 5-digit PIN; with 3 digits entered, this draws
                // three filled dots and two empty ones.
                Text("●".repeat(pin.length) + "○".repeat(5 - pin.length), color = ReelCyan, fontSize = 24.sp)
                Spacer(Modifier.height(14.dp))
                // Fixed 4×3 keypad, so the PIN is typed only through these buttons and works with
                // the D-pad.
                listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", "C")).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { k ->
                            val focused = focusedKey == k
                            Button(
                                onClick = { press(k) },
                                modifier = Modifier
                                    .width(72.dp).height(52.dp)
                                    .onFocusChanged { if (it.isFocused) focusedKey = k }
                                    .border(3.dp, if (focused) ReelText else ReelCyan, RoundedCornerShape(12.dp)),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = if (focused) ReelCyan else ReelNavy, contentColor = if (focused) ReelNavy else ReelText),
                            ) { Text(k, fontSize = 22.sp) }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
        },
        containerColor = ReelSurface,
        titleContentColor = ReelText,
        textContentColor = ReelText,
    )
}
