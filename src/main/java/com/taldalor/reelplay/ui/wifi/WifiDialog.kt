/*
 * Shows a full-screen Wi-Fi picker that is driven by a TV remote. It lists scanned networks, takes
 * a password on an on-screen keyboard and saves the chosen network through WifiSetup. WifiDialog
 * keeps its state in MutableState holders. The action objects it builds receive those same
 * holders, as do refresh and doConnect, so coroutine work updates the screen by writing them.
 * Control runs from a permission check to a scan that fills the list. Picking a network leads to
 * the password stage, and connecting passes through the busy stage back to the list, with focus
 * requesters placing the remote on the first row or key.
 */
package com.taldalor.reelplay.ui.wifi

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.taldalor.reelplay.KioskOwner
import com.taldalor.reelplay.data.WifiSetup
import com.taldalor.reelplay.ui.theme.ReelCard
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelDanger
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelNavy
import com.taldalor.reelplay.ui.theme.ReelText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Five rows of ten characters for the on-screen keyboard. KeyboardGrid gives every key in a row
 * equal weight, and shift changes only letters: 'ñ' becomes 'Ñ' while digits and symbols stay as
 * they are.
 */
private val KB_ROWS = listOf(
    listOf('1', '2', '3', '4', '5', '6', '7', '8', '9', '0'),
    listOf('q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'),
    listOf('a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', 'ñ'),
    listOf('z', 'x', 'c', 'v', 'b', 'n', 'm', '.', '@', '-'),
    listOf('_', '*', '#', '!', '?', '+', '/', '(', ')', ':'),
)

/**
 * Renders the part of the dialog that matches the current stage and owns all of its state. onClose
 * runs both for the system dismiss request and for the Salir key.
 */
@Composable
fun WifiDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // "list" | "pass" | "busy"
    val stageS = remember { mutableStateOf("list") }; var stage by stageS
    // Values that helpers must change are kept as MutableState objects (the names ending in S) and
    // are also read here through delegates, so a write through either path triggers recomposition.
    val netsS = remember { mutableStateOf<List<WifiSetup.Net>>(emptyList()) }; val nets by netsS
    // Read only when the dialog is first composed. Afterwards only the Encender Wi-Fi key changes
    // it, so a radio switched off elsewhere goes unnoticed while the dialog is open.
    var wifiOn by remember { mutableStateOf(WifiSetup.wifiOn(context)) }
    val currentS = remember { mutableStateOf(WifiSetup.currentSsid(context)) }; val current by currentS
    val targetS = remember { mutableStateOf<WifiSetup.Net?>(null) }; var target by targetS
    // Typed password. The key handlers below cap it at 63 characters, the longest WPA passphrase.
    val passS = remember { mutableStateOf("") }; var password by passS
    var shift by remember { mutableStateOf(false) }
    var showPass by remember { mutableStateOf(false) }
    val msgS = remember { mutableStateOf("") }; var message by msgS
    // Non-empty while permissions are missing. Because the when below checks it first, it hides
    // every other branch.
    var permsMissing by remember { mutableStateOf<List<String>>(emptyList()) }

    // Attached to the first keyboard key, while listFirstFocus is attached to the first network
    // row.
    val firstFocus = remember { FocusRequester() }
    val listFirstFocus = remember { FocusRequester() }

    // Runs after the user answers the system prompt. It recomputes what is still missing instead
    // of reading the result map, and starts the scan action only when nothing is missing.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        permsMissing = WifiSetup.permsNeeded(context)
        // requestFocus throws if the requester is not yet attached to a composed row, and that
        // failure is ignored there.
        if (permsMissing.isEmpty()) scope.launch(block = WifiDialogPermissionAction(context, netsS, listFirstFocus))
    }

    // These three are rebuilt on every recomposition and receive the state holders themselves
    // rather than their current values.
    val refresh = WifiDialogRefreshAction(scope, context, currentS, netsS, listFirstFocus)
    val connect = WifiDialogConnectAction(scope, targetS, passS, msgS, stageS, context, currentS, netsS, listFirstFocus)
    val reconnect = WifiDialogReconnectAction(scope, targetS, passS, msgS, stageS, context, currentS, netsS, listFirstFocus)

    // Runs once each time the dialog enters composition. KioskOwner.grantWifiPerms runs first, and
    // then the check decides between asking the user and scanning at once.
    LaunchedEffect(Unit) {
        KioskOwner.grantWifiPerms(context)

        val missing = WifiSetup.permsNeeded(context)
        if (missing.isNotEmpty()) {
            // Set before the prompt is launched, so the permission text is already showing while
            // the system dialog is up.
            permsMissing = missing
            permLauncher.launch(missing.toTypedArray())
        } else {
            refresh()
        }
    }

    // With the platform default width off, the scrim Box below can cover the whole screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Near-opaque dark scrim with a 40 dp margin. The card inside is centred and capped at 900
        // dp wide.
        Box(
            Modifier.fillMaxSize().background(Color(0xE6050510)).padding(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .widthIn(max = 900.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(ReelCard)
                    .padding(24.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Red Wi-Fi", color = ReelText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // A blank SSID is treated as no connection, both here and in the list
                        // heading.
                        Text(
                            if (current.isNotBlank()) "Conectado a $current" else "Sin conexión Wi-Fi",
                            color = if (current.isNotBlank()) ReelCyan else ReelMuted,
                            fontSize = 13.sp,
                        )
                    }
                    TvKey("Salir", width = 90.dp, onClick = { onClose() })
                }
                Spacer(Modifier.height(16.dp))

                // Branches are tested in order. Missing permissions hide everything else, Wi-Fi
                // off hides all stages, and a pass stage whose target is null falls through to the
                // list.
                when {
                    permsMissing.isNotEmpty() -> Text(
                        "Se necesita permiso de ubicación para buscar redes.",
                        color = ReelMuted, fontSize = 14.sp,
                    )
                    !wifiOn -> {
                        Text("El Wi-Fi está apagado (¿caja por cable?)", color = ReelMuted, fontSize = 14.sp)
                        Spacer(Modifier.height(12.dp))
                        // wifiOn is set locally right after the call without reading any result,
                        // so this branch is left at once and refresh starts a scan.
                        TvKey("Encender Wi-Fi", filled = true, onClick = {
                            WifiSetup.setWifi(context, true)
                            wifiOn = true
                            refresh()
                        })
                    }
                    // doConnect sets message to the connecting text just before it switches to
                    // this stage.
                    stage == "busy" -> {
                        Text(
                            message, Modifier.fillMaxWidth(),
                            color = ReelCyan, fontSize = 16.sp, textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Puede tardar unos segundos…", Modifier.fillMaxWidth(),
                            color = ReelMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
                        )
                    }
                    stage == "pass" && target != null -> {
                        // A delegated local var cannot be smart cast, hence the !!. The target !=
                        // null test in the branch condition keeps it from failing.
                        val net = target!!
                        Text(net.ssid, color = ReelText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(ReelNavy)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The mask is one dot per character, so "abc" shows "●●●". An empty
                            // password repeats to an empty string, which ifBlank replaces with the
                            // hint in the muted color.
                            Text(
                                if (showPass) password else "●".repeat(password.length).ifBlank { "Clave de la red" },
                                color = if (password.isBlank()) ReelMuted else ReelText,
                                fontSize = 18.sp, modifier = Modifier.weight(1f),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            Text(if (showPass) "Ocultar" else "Ver", color = ReelCyan, fontSize = 12.sp,
                                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                    .clickable { showPass = !showPass }
                                    .padding(6.dp))
                        }
                        Spacer(Modifier.height(10.dp))
                        // Key and space presses stop appending once the password holds 63
                        // characters. Backspace on an empty password leaves it empty. Listo runs
                        // the connect action.
                        KeyboardGrid(
                            shift = shift,
                            firstFocus = firstFocus,
                            onKey = { ch -> if (password.length < 63) password += ch },
                            onShift = { shift = !shift },
                            onBackspace = { password = password.dropLast(1) },
                            onSpace = { if (password.length < 63) password += " " },
                            onDone = connect,
                        )
                        // The focused network row is gone, so the remote starts on the first key.
                        LaunchedEffect(net) { runCatching { firstFocus.requestFocus() } }
                        // In this stage doConnect only leaves its error texts here (key too short
                        // or save failed), hence the danger color.
                        if (message.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Text(message, color = ReelDanger, fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Conectar runs reconnect while Listo runs connect. Both actions were
                            // built from the same state holders.
                            TvKey("Conectar", width = 160.dp, filled = true, onClick = reconnect)
                            // Clearing password and message here keeps them from appearing when a
                            // different network is picked later.
                            TvKey("Volver", width = 120.dp, onClick = {
                                stage = "list"; target = null; password = ""; message = ""
                            })
                        }
                    }
                    else -> {
                        Text(
                            if (current.isNotBlank()) "Red actual: $current" else "Sin conexión Wi-Fi",
                            color = if (current.isNotBlank()) ReelCyan else ReelMuted,
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(8.dp))
                        // An empty list shows the searching text both before the first scan
                        // finishes and when a scan finds nothing.
                        if (nets.isEmpty()) {
                            Text("Buscando redes…", color = ReelMuted, fontSize = 14.sp)
                        } else {
                            // Capped at 380 dp, so a long list scrolls inside the card instead of
                            // pushing the buttons off screen.
                            LazyColumn(
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                modifier = Modifier.heightIn(max = 380.dp),
                            ) {
                                // LazyColumn throws on duplicate keys, so scan results must hold
                                // each SSID at most once.
                                // Open networks connect at once. The 8-character check is
                                // skipped because secured is false.
                                items(nets.size, key = WifiDialogItemKey({ (it as WifiSetup.Net).ssid }, nets),
                                    contentType = WifiDialogItemContentType(WifiDialogNullContentType, nets)) { index ->
                                    WifiDialogItemContent(nets, listFirstFocus, scope, context, netsS, targetS, passS, msgS, stageS, currentS)(this, index)
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // After a connect attempt, doConnect leaves the outcome here and it is
                        // shown in cyan under the list.
                        if (message.isNotBlank()) {
                            Text(message, color = ReelCyan, fontSize = 13.sp)
                            Spacer(Modifier.height(6.dp))
                        }
                        TvKey("Buscar de nuevo", width = 180.dp, onClick = refresh)
                    }
                }
            }
        }
    }
}

/**
 * Reads the current SSID on the scope's own dispatcher, runs the scan on Dispatchers.IO, and
 * writes both into the shared holders so the dialog recomposes. Focus moves to the first row only
 * when the list has rows. runCatching drops the exception thrown if that row is not composed yet.
 */
internal fun refresh(
    scope: CoroutineScope, context: Context, currentS: MutableState<String>,
    netsS: MutableState<List<WifiSetup.Net>>, listFirstFocus: FocusRequester,
) {
    // Local delegates over the holders: assigning current or nets writes the dialog's state
    // directly.
    var current by currentS; var nets by netsS
    scope.launch {
        current = WifiSetup.currentSsid(context)
        nets = withContext(Dispatchers.IO) { WifiSetup.scan(context) }
        if (nets.isNotEmpty()) runCatching { listFirstFocus.requestFocus() }
    }
}

/**
 * Without a target it returns at once. A secured network with a key shorter than 8 characters,
 * such as a 7-character key, only gets the error message and stays in the pass stage. An open
 * network skips that check and is saved with whatever password holds.
 */
internal fun doConnect(
    scope: CoroutineScope, targetS: MutableState<WifiSetup.Net?>, passS: MutableState<String>, msgS: MutableState<String>,
    stageS: MutableState<String>, context: Context, currentS: MutableState<String>,
    netsS: MutableState<List<WifiSetup.Net>>, listFirstFocus: FocusRequester,
) {
    var target by targetS; var password by passS; var message by msgS; var stage by stageS; var current by currentS
    val net = target ?: return
    if (net.secured && password.length < 8) {
        message = "La clave debe tener al menos 8 caracteres"
        return
    }
    // stage and message change before the coroutine starts, so the busy screen appears right away.
    stage = "busy"
    message = "Conectando a ${net.ssid}…"
    scope.launch {
        val saved = withContext(Dispatchers.IO) { WifiSetup.saveNetwork(context, net, password) }
        // If saving fails, the stage goes back to pass and the typed password is kept, so the user
        // can correct it and retry.
        if (!saved) {
            stage = "pass"
            message = "No se pudo guardar la red"
            return@launch
        }
        // Whatever awaitConnected returns, the dialog goes back to the list with target and
        // password cleared. ok only chooses the final message.
        val ok = WifiSetup.awaitConnected(context, net.ssid)
        current = WifiSetup.currentSsid(context)
        stage = "list"
        target = null
        password = ""
        // refresh launches its own coroutine and returns immediately, so the message below is set
        // before the new scan ends, and the list branch shows it.
        refresh(scope, context, currentS, netsS, listFirstFocus)
        message = if (ok) "Conectado a ${net.ssid}"
        else "Guardada — se conectará cuando no haya cable o al reiniciar"
    }
}

/**
 * Draws one scan result as a focusable row. A cyan border marks focus because indication is null,
 * and only the row flagged first takes the requester. level must be 0 to 4, since outside that
 * range one repeat count is negative and String.repeat throws. For example, level 3 draws "●●●○"
 * in cyan, while 2 or less is muted.
 */
@Composable
internal fun WifiRow(net: WifiSetup.Net, first: Boolean, firstFocus: FocusRequester, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (net.connected) ReelNavy else Color(0xFF10141F))
            .border(2.dp, if (focused) ReelCyan else Color.Transparent, RoundedCornerShape(10.dp))
            .then(if (first) Modifier.focusRequester(firstFocus) else Modifier)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(net.ssid, color = ReelText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (net.connected) Text("Conectada", color = ReelCyan, fontSize = 12.sp,
            modifier = Modifier.padding(end = 12.dp))
        Text(if (net.secured) "🔒" else "", fontSize = 13.sp, modifier = Modifier.padding(end = 10.dp))
        Text(
            "●".repeat(net.level) + "○".repeat(4 - net.level),
            color = if (net.level >= 3) ReelCyan else ReelMuted, fontSize = 11.sp, letterSpacing = 2.sp,
        )
    }
}

/**
 * first is a plain local that resets on every recomposition, so the requester always lands on the
 * '1' key.
 */
@Composable
private fun KeyboardGrid(
    shift: Boolean,
    firstFocus: FocusRequester,
    onKey: (Char) -> Unit,
    onShift: () -> Unit,
    onBackspace: () -> Unit,
    onSpace: () -> Unit,
    onDone: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // only the very first key receives the focus requester
        var first = true
        KB_ROWS.forEach { rowKeys ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                rowKeys.forEach { key ->
                    val ch = if (shift && key.isLetter()) key.uppercaseChar() else key
                    val m = if (first) {
                        first = false
                        Modifier.focusRequester(firstFocus)
                    } else Modifier
                    KbKey(ch.toString(), Modifier.then(m).weight(1f)) {
                        onKey(ch)
                        if (shift) onShift()
                    }
                }
            }
        }
        // The weights 1.6, 2.6, 1.4 and 1.6 share the width, so espacio gets 2.6 of 7.2, about 36
        // percent. The shift key is labelled "abc" while shift is on.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            KbKey(if (shift) "abc" else "ABC", Modifier.weight(1.6f)) { onShift() }
            KbKey("espacio", Modifier.weight(2.6f)) { onSpace() }
            KbKey("⌫", Modifier.weight(1.4f)) { onBackspace() }
            KbKey("Listo", Modifier.weight(1.6f), filled = true) { onDone() }
        }
    }
}

/**
 * Focus inverts the colors to a cyan fill with navy text, so filled only affects a key that is not
 * focused.
 */
@Composable
private fun KbKey(label: String, modifier: Modifier = Modifier, filled: Boolean = false, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    Box(
        modifier
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) ReelCyan else if (filled) ReelNavy else Color(0xFF181D2B))
            .border(1.5.dp, if (focused) ReelText else Color(0xFF262C3D), RoundedCornerShape(8.dp))
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (focused) ReelNavy else ReelText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Without a width the key is sized to its label plus 14 dp on each side. Focus shows only as a 2
 * dp border, and the fill always follows filled.
 */
@Composable
private fun TvKey(
    label: String, width: Dp? = null, filled: Boolean = false, onClick: () -> Unit,
) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    Box(
        (if (width != null) Modifier.width(width) else Modifier)
            .height(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (filled) ReelCyan else ReelNavy)
            .border(2.dp, if (focused) ReelText else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (filled) ReelNavy else ReelText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
