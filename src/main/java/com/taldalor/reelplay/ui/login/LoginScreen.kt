/*
 * Renders the sign-in screen for a username and password, with an optional access-code path, a
 * version label and a Wi-Fi setup dialog. LoginScreen keeps all form state in remembered
 * MutableState holders. Each button sets loading and a status message, then launches
 * loginWithCredentials or redeemAccessCode in the composition's coroutine scope, passing
 * onLoggedIn along. Field wraps OutlinedTextField with IME actions, an optional show/hide toggle
 * and D-pad Up/Down focus moves; LoginLink is a focusable text link. Two FocusRequesters chain the
 * keyboard flow from the username field to the password field to the login button, and the layout
 * switches on whether the device is a television.
 */
package com.taldalor.reelplay.ui.login

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalor.reelplay.KioskUnlock
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.SessionStore
import com.taldalor.reelplay.ui.components.ReelplayWordmark
import com.taldalor.reelplay.ui.layout.isTelevision
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelNavy
import com.taldalor.reelplay.ui.theme.ReelSurface
import com.taldalor.reelplay.ui.theme.ReelText
import com.taldalor.reelplay.ui.wifi.WifiDialog
import kotlinx.coroutines.launch

/**
 * Login: usuario + contraseña, o código de acceso.
 */
@Composable
fun LoginScreen(store: SessionStore, api: ReelplayApi, onLoggedIn: () -> Unit) {
    // The context serves both the package-info lookup for the version and the television check
    // below.
    val context = LocalContext.current
    // Versión de la app (vacía si no se puede leer).
    val version = remember {
        // runCatching turns any failure reading package info into an empty string, which hides the
        // version block further down; remember runs this only once while the screen stays
        // composed.
        runCatching {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // On API 28 and later the long version code is read; on older versions the deprecated
            // int versionCode is widened to Long.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            "v${pi.versionName ?: "?"}"
        }.getOrDefault("")
    }
    // A blank stored base, for example "" or "   ", falls back to SessionStore.defaultApiBase();
    // this is not remembered, so it is re-read on each recomposition.
    val apiBase = store.apiBase.ifBlank { SessionStore.defaultApiBase() }
    // The username is prefilled once from the stored email; later edits live only in this holder.
    val email = remember { mutableStateOf(store.email) }
    // The password always starts empty, even when a username was stored.
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val showWifi = remember { mutableStateOf(false) }
    val token = remember { mutableStateOf("") }
    // False keeps the access-code field and its button out of the layout until the link toggles
    // it.
    val showCode = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // While true, both buttons are disabled, so a second tap cannot launch another request from
    // this screen.
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // Attached to the password field through Field's focusRequester parameter, so the username's
    // Next action can reach it.
    val passwordFocus = remember { FocusRequester() }
    // Attached to the login button through loginRow; the password field's Done action moves focus
    // here.
    val loginFocus = remember { FocusRequester() }
    // Evaluated once per composition and drives both the outer padding and the alignment.
    val tv = remember { isTelevision(context) }   // Android TV (mando/D-pad) vs teléfono
    // En TV se centra con márgenes; en teléfono el contenido va arriba.
    val screenMod = Modifier.fillMaxSize().background(ReelNavy).statusBarsPadding().imePadding()
        .then(if (tv) Modifier.padding(horizontal = 48.dp, vertical = 40.dp) else Modifier)
    // A television centers the form in the padded area; a phone keeps it at the top so the
    // keyboard does not cover it.
    val screenAlign = if (tv) Alignment.Center else Alignment.TopCenter
    Box(modifier = screenMod, contentAlignment = screenAlign) {
    // widthIn before fillMaxWidth caps the width: a 360dp phone uses all 360dp, while a 1280dp
    // television gets a centered 420dp column. The scroll keeps lower items reachable when
    // imePadding shrinks the space.
    Column(
        modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp).padding(top = 40.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ReelplayWordmark(height = 64.dp)
        Spacer(Modifier.height(6.dp))
        Text("TU ENTRETENIMIENTO DONDE SEA", color = ReelMuted, fontSize = 11.sp, letterSpacing = 1.6.sp)
        Spacer(Modifier.height(16.dp))
        Text("Entrar", color = ReelText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Entra con tu usuario. No uses el correo.", color = ReelMuted, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        // Se pide el usuario, no el correo; "Siguiente" salta al campo de contraseña.
        Field("Usuario", email.value, imeAction = ImeAction.Next,
            onIme = { passwordFocus.requestFocus() },
            onChange = { email.value = it })
        // Done hides the soft keyboard and moves focus to the login button, so the remote can
        // press it next; visibility is hoisted into passwordVisible rather than kept inside Field.
        Field("Contraseña", password.value, password = true, imeAction = ImeAction.Done,
            focusRequester = passwordFocus,
            onIme = { keyboard?.hide(); loginFocus.requestFocus() },
            visible = passwordVisible.value, onVisibleChange = { passwordVisible.value = it },
            onChange = { password.value = it })
        Spacer(Modifier.height(16.dp))
        // The focusRequester here must stay attached, because the password field's Done action
        // requests focus on it.
        val loginRow = Modifier.focusRequester(loginFocus).fillMaxWidth().heightIn(min = 52.dp)
        // loading and status are set before the coroutine starts, so the next recomposition
        // disables the button and shows the message even before the network call runs.
        val doLogin: () -> Unit = {
                    loading.value = true; status.value = "Conectando…"
                    scope.launch {
                        // The state holders themselves are passed, not their values, so
                        // loginWithCredentials can update status and loading. The scope belongs to this
                        // composition, and leaving the screen cancels the call.
                        loginWithCredentials(onLoggedIn, api, apiBase, email, password, status, loading)
                    }
                }
        // Enabled only while no request is running; the disabled colors keep the cyan style at
        // reduced alpha.
        Button(onClick = doLogin, modifier = loginRow, enabled = !loading.value,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ReelCyan, contentColor = ReelNavy,
                disabledContainerColor = ReelCyan.copy(alpha = 0.4f), disabledContentColor = ReelNavy),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
        ) {
            // The label follows loading, so it reads "Entrando…" while either request is running.
            Text(if (loading.value) "Entrando…" else "Entrar", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = ReelNavy)
        }
        Spacer(Modifier.height(12.dp))
        // El código de acceso es secundario: un enlace muestra u oculta su campo.
        LoginLink(
            if (showCode.value) "← Volver a usuario y contraseña" else "¿Tienes código de acceso? Actívalo aquí",
            { showCode.value = !showCode.value; status.value = "" })
        // The link above also clears status when it toggles, so a message from one path does not
        // stay on the other; the token text survives being hidden.
        if (showCode.value) {
            Spacer(Modifier.height(6.dp))
            // Done here only hides the keyboard and does not submit; activation needs the button.
            Field("Código de acceso", token.value, imeAction = ImeAction.Done, onIme = { keyboard?.hide() },
                onChange = { token.value = it })
            // Same pattern as doLogin: loading and status are set synchronously, then the redeem
            // call runs in the screen's scope.
            val connect: () -> Unit = {
                        loading.value = true; status.value = "Activando…"
                        scope.launch {
                            redeemAccessCode(onLoggedIn, api, apiBase, token, status, loading)
                        }
                    }
            // Requires no running request and a non-blank code, so a code of only spaces keeps the
            // button disabled.
            Button(onClick = connect, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !loading.value && token.value.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ReelSurface, contentColor = ReelCyan,
                    disabledContainerColor = ReelSurface.copy(alpha = 0.5f), disabledContentColor = ReelMuted),
            ) { Text(if (loading.value) "Activando…" else "Activar acceso", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        }
        Spacer(Modifier.height(12.dp))
        // Shows the latest status; an empty string still occupies this slot but draws no text.
        Text(status.value, color = ReelMuted, fontSize = 13.sp)
        // Skipped entirely when the version could not be read.
        if (version.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            // Versión de la app, dentro del desbloqueo de quiosco.
            KioskUnlock { Text(version, color = ReelMuted.copy(alpha = 0.55f), fontSize = 11.sp) }
        }
        Spacer(Modifier.height(14.dp))
        // The Wi-Fi link only raises the flag; the dialog itself is drawn outside the column.
        LoginLink("Configurar Wi-Fi", { showWifi.value = true })
    }
    // Drawn inside the Box after the column; closing it clears the flag, which removes it from
    // composition.
    if (showWifi.value) WifiDialog(onClose = { showWifi.value = false })
    }
}

/** Enlace secundario con foco visible y operable con el mando. */
@Composable
private fun LoginLink(text: String, onClick: () -> Unit) {
    // One interaction source feeds both clickable and the focus state, so D-pad focus on this link
    // drives its colors.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    // indication is null, so there is no ripple; focus shows as a cyan background, a ReelText
    // border and navy text, while the unfocused link is plain cyan text on transparent.
    Text(text,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) ReelCyan else Color.Transparent)
            .border(2.dp, if (focused) ReelText else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (focused) ReelNavy else ReelCyan, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Field draws a single-line outlined input whose password visibility is either controlled by the
 * caller through visible and onVisibleChange or kept in local state when visible is null. Both
 * Done and Next call onIme, so the caller's imeAction and onIme together choose what the key does.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    password: Boolean = false,
    imeAction: ImeAction = ImeAction.Default,
    focusRequester: FocusRequester? = null,
    onIme: () -> Unit = {},
    visible: Boolean? = null,
    onVisibleChange: ((Boolean) -> Unit)? = null,
    onChange: (String) -> Unit,
) {
    // Used only when the caller passes no visible value, as with the username and code fields.
    var localVisible = remember { mutableStateOf(false) }
    // For example, the username field passes nothing and reads local false, while the password
    // field reads passwordVisible.
    val isVisible = visible ?: localVisible.value
    // Without a callback the fallback flips localVisible; because the icon passes !isVisible, both
    // forms end up with the opposite of the current state.
    val setVisible: (Boolean) -> Unit = onVisibleChange ?: { localVisible.value = !localVisible.value }
    // The focus manager lets the key handler below move focus relative to this field.
    val focus = LocalFocusManager.current
    // D-pad: con el IME abierto, Down/Up mueven el foco entre campos.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password && !isVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = if (password) KeyboardType.Password else KeyboardType.Ascii,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(onDone = { onIme() }, onNext = { onIme() }),
        trailingIcon = if (password) {
            {
                // Only password fields get this button; each tap flips between masked and plain
                // text.
                IconButton(onClick = { setVisible(!isVisible) }) {
                    // The icon shows the current state, and the content description names the
                    // action a tap performs.
                    Icon(
                        if (isVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                        contentDescription = if (isVisible) "Ocultar" else "Ver",
                        tint = ReelMuted,
                    )
                }
            }
        } else null,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ReelText, unfocusedTextColor = ReelText,
            focusedContainerColor = ReelSurface, unfocusedContainerColor = ReelSurface,
            cursorColor = ReelCyan, focusedBorderColor = ReelCyan, unfocusedBorderColor = ReelSurface,
            focusedLabelColor = ReelMuted, unfocusedLabelColor = ReelMuted,
        ),
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Preview handling sees keys before the text field does; only KeyDown is handled,
                // so KeyUp and every other key, such as letters, Enter or Left and Right, return
                // false and reach the field.
                when (e.key) {
                    // Returning true consumes the key, so pressing Down in the username field
                    // moves focus to the password field and the field does not handle the key
                    // itself.
                    Key.DirectionDown -> { focus.moveFocus(FocusDirection.Down); true }
                    Key.DirectionUp -> { focus.moveFocus(FocusDirection.Up); true }
                    else -> false
                }
            }
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
    )
}
