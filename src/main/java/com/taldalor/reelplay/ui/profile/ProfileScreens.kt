/*
 * Shows the profile on phone and TV with one composable: plan, catalogue reload, TV pairing,
 * logout and, for admins, account management. The tv flag picks the label set, the loading helpers
 * and whether focus returns to the Back button when dialogs close. Every admin action goes through
 * act, which runs the work on IO, shows its error message or clears the message, then reloads the
 * accounts and trims the selection. Cancel-plan and delete-account go through confirmation
 * dialogs, held as state, before reaching act.
 */
package com.taldalor.reelplay.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalor.reelplay.data.MemberAccount
import com.taldalor.reelplay.data.MyPlan
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.SessionStore
import com.taldalor.reelplay.data.remainingLabel
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelNavy
import com.taldalor.reelplay.ui.theme.ReelText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Phone and TV label sets. ProfileContent picks one per button through tv. The reload, pair and
 * logout buttons always use the phone set, and the code field always uses the TV label.
 */
private typealias PhoneLabels = `ComposableSingletons$ProfileScreenKt`
private typealias TvLabels = `ComposableSingletons$TvProfileScreenKt`

/** Perfil en el teléfono: plan, catálogo, sesión, vincular TV y, para administradores, las cuentas. */
@Composable
fun ProfileScreen(api: ReelplayApi, store: SessionStore, onBack: () -> Unit, onLogout: () -> Unit, onReloadCatalog: suspend () -> Unit) =
    ProfileContent(api, store, false, onBack, onReloadCatalog, onLogout)

/** El mismo perfil en la TV: el foco arranca y vuelve al primer botón. */
@Composable
fun TvProfileScreen(api: ReelplayApi, store: SessionStore, onBack: () -> Unit, onLogout: () -> Unit, onReloadCatalog: suspend () -> Unit) =
    ProfileContent(api, store, true, onBack, onReloadCatalog, onLogout)

/**
 * Filters can overlap: an active, non-admin account with 3 or fewer days left matches Active,
 * Ending and All. Admins never count as Ending or as having no plan.
 */
internal fun MemberFilter.matches(a: MemberAccount): Boolean = when (this) {
    MemberFilter.All -> true
    MemberFilter.Active -> a.planActive
    MemberFilter.Ending -> a.planActive && !a.isAdmin && a.daysLeft <= 3
    MemberFilter.None -> !a.planActive && !a.accountSuspended && !a.isAdmin
    MemberFilter.Suspended -> a.accountSuspended
}

/**
 * getValue below throws for any MemberFilter value without an entry here.
 */
private val filterLabels = mapOf(
    MemberFilter.All to "Todas", MemberFilter.Active to "Activas", MemberFilter.Ending to "Por vencer",
    MemberFilter.None to "Sin plan", MemberFilter.Suspended to "Suspendidas",
)

@Composable
private fun ProfileContent(
    api: ReelplayApi,
    store: SessionStore,
    tv: Boolean,
    onBack: () -> Unit,
    onReloadCatalog: suspend () -> Unit,
    onLogout: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val plan = remember { mutableStateOf<MyPlan?>(null) }
    val accounts = remember { mutableStateOf<List<MemberAccount>>(emptyList()) }
    val filter = remember { mutableStateOf(MemberFilter.All) }
    val selected = remember { mutableStateOf(setOf<String>()) }
    val message = remember { mutableStateOf("") }
    val reloading = remember { mutableStateOf(false) }
    val pairOpen = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val pairMsg = remember { mutableStateOf("") }
    val pairBusy = remember { mutableStateOf(false) }
    val confirmCancel = remember { mutableStateOf<MemberAccount?>(null) }
    val confirmDelete = remember { mutableStateOf<MemberAccount?>(null) }
    val newName = remember { mutableStateOf("") }
    val newUser = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    // Kept as text. An empty or non-numeric value becomes 24 hours when the account is created.
    val trialHours = remember { mutableStateOf("24") }
    val scroll = rememberScrollState()
    val firstFocus = remember { FocusRequester() }

    // Drops selected ids whose accounts are gone, for example after a delete, so bulk actions do
    // not target them.
    suspend fun reloadAccounts() {
        accounts.value = if (tv) fetchAccounts(api) else withContext(Dispatchers.IO) { loadAccounts(api) }
        selected.value = selected.value.filter { id -> accounts.value.any { it.userId == id } }.toSet()
    }
    // The message is set before the accounts reload: empty on success, otherwise the exception
    // text or a fallback. A failed reload is ignored and keeps the old list.
    fun act(work: () -> Unit) {
        scope.launch {
            message.value = try {
                withContext(Dispatchers.IO) { runWork(work) }
                ""
            } catch (e: Exception) {
                e.message ?: "No se pudo completar"
            }
            runCatching { reloadAccounts() }
        }
    }

    // On TV, focus goes to Back before loading. Admins on TV get the admin plan. A failed plan
    // load leaves null, and a failed account load an empty list.
    LaunchedEffect(Unit) {
        if (tv) FocusFirstOnOpen(firstFocus)(this)
        plan.value = runCatching {
            if (tv) (if (store.isAdmin) fetchAdminPlan(api) else fetchMyPlan(api))
            else withContext(Dispatchers.IO) { LoadMyPlanBlock(api)(this) }
        }.getOrNull()
        if (store.isAdmin) accounts.value = runCatching {
            if (tv) fetchAdminAccounts(api) else withContext(Dispatchers.IO) { ListAccountsBlock(api)(this) }
        }.getOrDefault(emptyList())
    }
    // Also runs on first composition, while the dialog is closed. On TV, closing the pair dialog
    // sends focus back to Back.
    LaunchedEffect(pairOpen.value) { if (tv && !pairOpen.value) FocusFirstAfterPairDialog(firstFocus)(this) }
    // Returns focus on TV only when neither confirmation dialog remains open.
    LaunchedEffect(confirmCancel.value, confirmDelete.value) {
        if (tv && confirmCancel.value == null && confirmDelete.value == null) FocusFirstAfterConfirmDialogs(firstFocus)(this)
    }

    Column(
        Modifier.fillMaxSize().background(ReelNavy).verticalScroll(scroll).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Falls back to the email when the display name is blank.
        Text(store.displayName.ifBlank { store.email }, color = ReelText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        plan.value?.let {
            Text(it.homeLabel, color = ReelCyan)
            Text(it.detailLabel, color = ReelMuted)
        }
        // Back carries firstFocus, the single target of every focus request on this screen.
        OutlinedButton(onClick = onBack, modifier = Modifier.focusRequester(firstFocus), content = if (tv) TvLabels.backLabel else PhoneLabels.backLabel)
        OutlinedButton(onClick = {
            scope.launch {
                ReloadCatalogBlock(reloading, message, onReloadCatalog)(this)
                // A failed plan refresh keeps the current plan. On TV the screen then scrolls to
                // the top and refocuses Back.
                plan.value = runCatching { withContext(Dispatchers.IO) { loadPlan(api) } }.getOrDefault(plan.value)
                if (tv) scrollToTopAndFocus(scroll, firstFocus)
            }
        }, enabled = !reloading.value, content = PhoneLabels.reloadCatalogLabel)
        // Clears the previous pairing message before the dialog opens.
        OutlinedButton(onClick = { pairMsg.value = ""; pairOpen.value = true }, content = PhoneLabels.enterTvCodeLabel)
        OutlinedButton(onClick = onLogout, content = PhoneLabels.logoutLabel)
        if (message.value.isNotEmpty()) Text(message.value, color = ReelMuted)

        if (store.isAdmin) {
            Text("Cuentas", color = ReelText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(newName.value, { newName.value = it }, label = { Text("Nombre") }, singleLine = true)
            OutlinedTextField(newUser.value, { newUser.value = it }, label = { Text("Usuario") }, singleLine = true)
            OutlinedTextField(newPass.value, { newPass.value = it }, label = { Text("Contraseña") }, singleLine = true)
            OutlinedTextField(trialHours.value, { trialHours.value = it }, label = { Text("Horas de prueba") }, singleLine = true)
            // The fields are copied before they are cleared, because act runs the work later in a
            // coroutine and would otherwise read empty strings.
            OutlinedButton(onClick = {
                val hours = trialHours.value.toIntOrNull() ?: 24
                val (n, u, p) = Triple(newName.value, newUser.value, newPass.value)
                act { api.grantTrial(api.createUser(n, u, p), hours) }
                newName.value = ""; newUser.value = ""; newPass.value = ""
            }) { Text("Crear cuenta con prueba", color = ReelCyan) }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                MemberFilter.values().forEach { f ->
                    FilterChip(selected = filter.value == f, onClick = { filter.value = f }, label = { Text(filterLabels.getValue(f)) })
                }
            }
            // Taken from all accounts, not the filtered ones, so bulk actions also reach selected
            // accounts hidden by the current filter.
            val picked = accounts.value.filter { it.userId in selected.value }
            if (picked.isNotEmpty()) {
                val ids = picked.map { it.userId }
                Text("${picked.size} seleccionadas", color = ReelMuted)
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    TextButton(onClick = { act { api.grantMany(ids) } }, content = PhoneLabels.activateMonthLabel)
                    TextButton(onClick = { act { api.cancelMany(picked) } }, content = PhoneLabels.smallCancelLabel)
                    TextButton(onClick = { act { api.setManyStatus(ids, "ACTIVE") } }, content = PhoneLabels.smallReenableLabel)
                    TextButton(onClick = { act { api.setManyStatus(ids, "SUSPENDED") } }, content = PhoneLabels.smallSuspendLabel)
                    // Deletes one at a time. An exception stops the remaining deletes, and its
                    // message is shown.
                    TextButton(onClick = { act { ids.forEach { api.deleteUser(it) } } }, content = PhoneLabels.smallDeleteLabel)
                    TextButton(onClick = { selected.value = emptySet() }, content = PhoneLabels.cancelLabel)
                }
            }
            // Only the rows matching the current filter chip are drawn. Selection state is kept
            // for the hidden ones.
            accounts.value.filter { filter.value.matches(it) }.forEach { a ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = a.userId in selected.value, onCheckedChange = { c ->
                        selected.value = if (c) selected.value + a.userId else selected.value - a.userId
                    })
                    Column(Modifier.weight(1f)) {
                        Text(a.name, color = ReelText)
                        Text("${a.email} · ${remainingLabel(a)}", color = ReelMuted, fontSize = 13.sp)
                    }
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    TextButton(onClick = { act { api.grantMembership(a.userId) } }, content = PhoneLabels.activateMonthLabel)
                    // Cancelling needs both a membership id and an active plan, and goes through
                    // the confirm dialog.
                    if (a.membershipId != null && a.planActive) {
                        TextButton(onClick = { confirmCancel.value = a }, content = if (tv) TvLabels.cancelPlanLabel else PhoneLabels.cancelPlanLabel)
                    }
                    // Toggles between ACTIVE and SUSPENDED based on the current flag.
                    TextButton(
                        onClick = { act { api.setUserStatus(a.userId, if (a.accountSuspended) "ACTIVE" else "SUSPENDED") } },
                        content = if (a.accountSuspended) (if (tv) TvLabels.reenableLabel else PhoneLabels.smallReenableLabel)
                        else (if (tv) TvLabels.suspendLabel else PhoneLabels.suspendLabel),
                    )
                    TextButton(onClick = { confirmDelete.value = a }, content = if (tv) TvLabels.deleteAccountLabel else PhoneLabels.deleteLabel)
                }
            }
        }
    }

    // The dialog closes before the work starts. A null membership id does nothing.
    confirmCancel.value?.let { a ->
        AlertDialog(
            onDismissRequest = { confirmCancel.value = null },
            title = if (tv) TvLabels.cancelSubscriptionTitle else PhoneLabels.cancelSubscriptionTitle,
            text = { Text(a.name) },
            confirmButton = {
                TextButton(onClick = {
                    confirmCancel.value = null
                    a.membershipId?.let { id -> act { api.cancelMembership(id) } }
                }, content = if (tv) TvLabels.confirmCancelPlanLabel else PhoneLabels.cancelPlanLabel)
            },
            dismissButton = { TextButton(onClick = { confirmCancel.value = null }, content = if (tv) TvLabels.cancelDialogBackLabel else PhoneLabels.cancelDialogBackLabel) },
        )
    }
    confirmDelete.value?.let { a ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = if (tv) TvLabels.deleteAccountTitle else PhoneLabels.deleteAccountTitle,
            text = { Text(a.name) },
            confirmButton = {
                TextButton(onClick = { confirmDelete.value = null; act { api.deleteUser(a.userId) } }, content = if (tv) TvLabels.confirmDeleteLabel else PhoneLabels.confirmDeleteLabel)
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }, content = if (tv) TvLabels.deleteDialogBackLabel else PhoneLabels.backLabel) },
        )
    }
    // pairBusy is set before the launch so Vincular stays disabled while a request runs. TV pairs
    // through pairTv, and the phone through PairTvBlock.
    if (pairOpen.value) {
        AlertDialog(
            onDismissRequest = { pairOpen.value = false },
            title = if (tv) TvLabels.pairTvTitle else PhoneLabels.pairTvTitle,
            text = {
                Column {
                    OutlinedTextField(code.value, { code.value = it }, label = TvLabels.tvCodeLabel, singleLine = true)
                    if (pairMsg.value.isNotEmpty()) Text(pairMsg.value, color = ReelMuted)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pairBusy.value = true
                    scope.launch { if (tv) pairTv(api, code, pairMsg, pairBusy) else PairTvBlock(api, code, pairMsg, pairBusy)(this) }
                }, enabled = !pairBusy.value && code.value.isNotBlank()) { Text("Vincular", color = ReelCyan) }
            },
            dismissButton = { TextButton(onClick = { pairOpen.value = false }, content = if (tv) TvLabels.closeLabel else PhoneLabels.closeLabel) },
        )
    }
}
