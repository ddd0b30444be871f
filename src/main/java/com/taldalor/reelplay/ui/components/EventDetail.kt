/*
 * Renders sports events as focusable cards and as a detail dialog, and builds the list of channels
 * that can tune an event. The dialog starts two background loads when it enters composition: tune
 * candidates, only when canTune is set, and league table rows. Both states start as null, meaning
 * still loading, and an empty list means nothing was found. The card and the dialog use the same
 * status rule on cdt and the same fallback of splitting name on " vs " when a team name is blank.
 * Tune hands the picked channel to onTune, with every other candidate's URLs added to its
 * alternates, and resolveTuneCandidates merges three sources into at most six live channels.
 */
package com.taldalor.reelplay.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.taldalor.reelplay.data.LeagueRow
import com.taldalor.reelplay.data.LiveCatalog
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.ProviderEpg
import com.taldalor.reelplay.data.SportEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared palette. EvMuted is internal so other files in the module can reuse it; the other colours
 * are private to this file.
 */
private val EvBg = Color(0xFF131B33)
private val EvText = Color(0xFFE8EAF0)
internal val EvMuted = Color(0xFF7E8698)
private val EvPurple = Color(0xFF8B5CF6)
private val EvOrange = Color(0xFFFF7043)
private val EvGreen = Color(0xFF00C853)
private val EvRed = Color(0xFFE53935)

/**
 * Modal con detalle del evento: marcador, tabla de la liga y un botón de Tune.
 */
@Composable
fun EventDetailDialog(
    ev: SportEvent,
    canTune: Boolean,
    onTune: (LiveChannel) -> Unit,
    onOpenSports: (LiveChannel) -> Unit = {},
    onClose: () -> Unit,
) {
    // Holds the tune candidates and the channel that Tune will use. Both stay null when canTune is
    // false, and the UI then never reads them.
    val candidates = remember { mutableStateOf<List<LiveChannel>?>(null) }
    val picked = remember { mutableStateOf<LiveChannel?>(null) }
    val ctx = LocalContext.current
    // Keyed on ev.id and canTune, so the load restarts when either one changes and is cancelled
    // when the dialog leaves composition.
    LaunchedEffect(ev.id, canTune) {
        if (!canTune) return@LaunchedEffect
        // The loader runs on the IO dispatcher. The state writes after it run back in the effect's
        // own context, and the first candidate becomes the default pick.
        val list = withContext(Dispatchers.IO) { loadTuneCandidates(ev, ctx) }
        candidates.value = list
        picked.value = list.firstOrNull()
    }
    // Tabla de la liga: vacía si el evento no trae liga.
    val table = remember { mutableStateOf<List<LeagueRow>?>(null) }
    // Keyed only on ev.id. A blank leagueId skips the load and sets an empty list at once, so the
    // table shows "Tabla no disponible" instead of staying on "Cargando".
    LaunchedEffect(ev.id) {
        if (ev.leagueId.isBlank()) {
            table.value = emptyList()
        } else {
            table.value = withContext(Dispatchers.IO) { loadLeagueRows(ev) }
        }
    }

    // Se cierra con BACK (onDismissRequest) o con el botón de cerrar.
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier.fillMaxWidth().background(EvBg, RoundedCornerShape(16.dp)).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Marcador grande: equipo local · marcador · equipo visitante
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (ev.badge.isNotBlank()) AsyncImage(ev.badge, null, Modifier.width(48.dp).height(48.dp))
                    // If home is blank, the part of name before " vs " is shown. With no " vs " in
                    // the name, substringBefore returns the whole name. For example, "Roma vs
                    // Lazio" gives "Roma".
                    Text(ev.home.ifBlank { ev.name.substringBefore(" vs ") }, color = EvText,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                }
                // The score is shown only when cdt starts with "Final" and score is not blank.
                // Live and upcoming events show "VS" even if a score is present.
                val scoreTxt = if (ev.cdt.startsWith("Final") && ev.score.isNotBlank()) ev.score else "VS"
                Text(scoreTxt, color = EvOrange, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (ev.awayBadge.isNotBlank()) AsyncImage(ev.awayBadge, null, Modifier.width(48.dp).height(48.dp))
                    // The explicit "" default makes a name without " vs " give an empty away
                    // label, instead of repeating the whole name.
                    Text(ev.away.ifBlank { ev.name.substringAfter(" vs ", "") }, color = EvText,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Any cdt starting with "Final" counts as finished. Only the exact string "EN VIVO"
            // counts as live, and everything else, blank included, is shown as PREVIA.
            val estado = when {
                ev.cdt.startsWith("Final") -> "Final"
                ev.cdt == "EN VIVO" -> "EN VIVO"
                else -> "PREVIA"
            }
            // Live is red, upcoming is green, and finished falls to the muted grey.
            val sc = when (estado) { "EN VIVO" -> EvRed; "PREVIA" -> EvGreen; else -> EvMuted }
            Box(Modifier.background(sc, RoundedCornerShape(20.dp)).padding(horizontal = 10.dp, vertical = 2.dp)) {
                Text(estado, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.height(6.dp))
            // Blank parts are dropped, and so is a round of "0". For example, league "Serie A",
            // time "20:45" and round "0" give "Serie A  ·  20:45".
            Text(
                listOfNotNull(
                    ev.league.takeIf { it.isNotBlank() },
                    ev.localTime.takeIf { it.isNotBlank() },
                    ev.round.takeIf { it.isNotBlank() && it != "0" },
                ).joinToString("  ·  "),
                color = EvMuted, fontSize = 11.sp, maxLines = 1,
            )
            Spacer(Modifier.height(10.dp))
            // Tabla compacta: carga diferida (arranca en null y se rellena
            // desde el LaunchedEffect de arriba).
            when (val rows = table.value) {
                // Null means the effect has not finished yet. An empty list, from a blank league
                // or an empty result, gets its own message below.
                null -> Text("Cargando tabla…", color = EvMuted, fontSize = 11.sp)
                else -> {
                    if (rows.isEmpty()) Text("Tabla no disponible", color = EvMuted, fontSize = 11.sp)
                    else {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // The header widths match the row cells below: 22dp for rank, an 18dp
                            // gap for the logo, a weighted club column, four 22dp columns and two
                            // 26dp columns. Change both together or the columns drift out of line.
                            Head("Pos", 22.dp); Spacer(Modifier.width(18.dp)); Text("Club", modifier = Modifier.weight(1f), color = EvMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                            Head("JJ", 22.dp); Head("JG", 22.dp); Head("JE", 22.dp); Head("JP", 22.dp); Head("Dif", 26.dp); Head("PTS", 26.dp)
                        }
                        // The fixed 190dp height keeps the dialog the same size, and any rows
                        // beyond it scroll inside the list.
                        LazyColumn(Modifier.height(190.dp), contentPadding = PaddingValues(0.dp, 2.dp)) {
                            items(rows.size) { i ->
                                val r = rows[i]
                                // Fila del partido: resalta al local o al visitante por nombre.
                                val hi = r.team.equals(ev.home, true) || r.team.equals(ev.away, true) ||
                                    (ev.home.isNotBlank() && r.team.contains(ev.home, true)) ||
                                    (ev.away.isNotBlank() && r.team.contains(ev.away, true))
                                val c = if (hi) EvText else EvMuted
                                val w = if (hi) FontWeight.Bold else FontWeight.Normal
                                Row(Modifier
                                    .fillMaxWidth()
                                    .background(if (hi) Color(0xFF231A42) else Color.Transparent, RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 3.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Text("${r.rank}", modifier = Modifier.width(22.dp), color = if (hi) EvPurple else EvMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                    if (r.logo.isNotBlank()) AsyncImage(r.logo, null, Modifier.width(18.dp).height(18.dp)) else Spacer(Modifier.width(18.dp))
                                    Text(r.team, modifier = Modifier.weight(1f).padding(start = 4.dp), color = c, fontSize = 10.sp, fontWeight = w, maxLines = 1)
                                    Cell(c, w, r.played, 22.dp); Cell(c, w, r.wins, 22.dp); Cell(c, w, r.ties, 22.dp); Cell(c, w, r.losses, 22.dp)
                                    // A positive difference gets a leading "+", while zero and
                                    // negative values print as they are: 5 gives "+5", 0 gives "0"
                                    // and -3 gives "-3".
                                    Cell(c, w, if (r.dif > 0) "+${r.dif}" else "${r.dif}", 26.dp)
                                    // On the highlighted rows the points cell alone turns orange.
                                    // Every other cell keeps the row colour c.
                                    Cell(if (hi) EvOrange else c, w, r.points, 26.dp)
                                }
                            }
                        }
                    }
                }
            }
            if (canTune) {
                Spacer(Modifier.height(8.dp))
                // Null means still searching. The emptyList branch uses list equality, so any
                // empty result matches it, not only the same instance.
                when (val cands = candidates.value) {
                    null -> Text("Buscando canal…", color = EvMuted, fontSize = 11.sp)
                    emptyList<LiveChannel>() -> Text("Solo informativo — sin canal confirmado",
                        color = EvMuted, fontSize = 11.sp)
                    else -> {
                        // Canal elegido: logo (si lo hay) y nombre.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // picked is set together with candidates, to the first element, so it
                            // is non-null whenever this branch runs. The "" fallback only covers a
                            // null pick.
                            val pk = picked.value
                            pk?.logo?.takeIf { it.isNotBlank() }?.let { logo ->
                                AsyncImage(logo, null, Modifier.width(18.dp).height(18.dp)); Spacer(Modifier.width(6.dp))
                            }
                            Text(pk?.name ?: "", color = EvText, fontSize = 12.sp,
                                fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            if (canTune) {
                // The interaction source is remembered so the focus state it reports survives
                // recompositions. The button grows to 1.12x while it has focus.
                val tuneInteraction = remember { MutableInteractionSource() }
                val tuneFocused by tuneInteraction.collectIsFocusedAsState()
                // Nothing happens if no channel has been picked yet, for example while candidates
                // are still loading.
                Button(onClick = {
                    picked.value?.let { p ->
                        // Las URLs de los demás candidatos pasan como alternativas del elegido.
                        val rest = (candidates.value ?: emptyList()).filter { it.id != p.id }
                        // Every other candidate gives its main URL and then its own alternates, in
                        // candidate order.
                        val restUrls = rest.flatMap { listOf(it.url) + it.alt }
                        // The picked channel's own alternates come first. Blanks, its main URL and
                        // repeats are removed. For example, picked url "a" with alt ["b"], and
                        // another candidate with url "c" and alt ["b",""], gives alt ["b","c"].
                        val withAlt = (p.alt + restUrls)
                            .filter { it.isNotBlank() && it != p.url }
                            .distinct()
                        onTune(p.copy(alt = withAlt))
                    }
                },
                    modifier = Modifier.scale(if(tuneFocused) 1.12f else 1f), colors = ButtonDefaults.buttonColors(containerColor = EvPurple), interactionSource = tuneInteraction) {
                    Text("Tune", fontWeight = FontWeight.ExtraBold)
                }
            }
            // Closing here and the back/dismiss request of the Dialog both call the same onClose.
            TextButton(onClick = onClose) {
                Text("Cerrar", color = EvMuted, fontSize = 11.sp)
            }
            } // cierre Row acciones
        }
    }
}

/**
 * Header cell with a fixed width, so the labels line up with the Cell columns.
 */
@Composable
private fun Head(s: String, w: Dp) = Text(s, Modifier.width(w), color = EvMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold)

/**
 * Any value is shown through toString. color defaults to base, and every call in this file relies
 * on that default.
 */
@Composable
private fun Cell(base: Color, w: FontWeight, v: Any, width: Dp, color: Color = base) =
    Text(v.toString(), Modifier.width(width), color = color, fontSize = 10.sp, fontWeight = w)

/** Tarjeta de evento para la fila focusable. */
@Composable
fun EventCard(ev: SportEvent, onClick: () -> Unit) {
    // Same status rule as the dialog. A cdt starting with "Final" is finished, an exact "EN VIVO"
    // is live, and anything else is upcoming.
    val estado = when {
        ev.cdt.startsWith("Final") -> "Final"
        ev.cdt == "EN VIVO" -> "EN VIVO"
        else -> "PREVIA"
    }
    val sc = when (estado) { "EN VIVO" -> EvRed; "PREVIA" -> EvGreen; else -> EvMuted }
    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusedAsState()
    // Focus feedback comes only from these modifiers: a 1.06x scale, a darker background and a
    // purple border. clickable has indication set to null and shares the same interaction source.
    Column(
        Modifier
            .width(200.dp)
            .scale(if(isFocused) 1.06f else 1f)
            .background(if(isFocused) Color(0xFF2A1E50) else EvBg, RoundedCornerShape(12.dp))
            .then(if (isFocused) Modifier.border(2.dp, EvPurple, RoundedCornerShape(12.dp)) else Modifier)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Pills de estado
        Box(Modifier.background(sc, RoundedCornerShape(20.dp)).padding(horizontal = 10.dp, vertical = 2.dp)) {
            Text(estado, color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(8.dp))
        // Marcador: local · [badge] VS/score [badge] · visitante
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The home name is right-aligned so that both names sit close to the centre score.
            // Each name takes an equal weighted share of the row.
            Text(ev.home.ifBlank { ev.name.substringBefore(" vs ") }, color = EvText,
                fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f),
                textAlign = TextAlign.End, maxLines = 1)
            if (ev.badge.isNotBlank()) AsyncImage(ev.badge, null,
                Modifier.width(30.dp).height(30.dp).padding(horizontal = 4.dp))
            val center = if (ev.cdt.startsWith("Final") && ev.score.isNotBlank()) ev.score else "VS"
            // The centre text is bright only for finished events. Otherwise "VS" is shown in the
            // muted colour.
            Text(center, color = if (ev.cdt.startsWith("Final")) EvText else EvMuted,
                fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            if (ev.awayBadge.isNotBlank()) AsyncImage(ev.awayBadge, null,
                Modifier.width(30.dp).height(30.dp).padding(horizontal = 4.dp))
            Text(ev.away.ifBlank { ev.name.substringAfter(" vs ", "") }, color = EvText,
                fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f),
                maxLines = 1)
        }
        Spacer(Modifier.height(6.dp))
        Text(listOfNotNull(
            ev.league.takeIf { it.isNotBlank() },
            ev.localTime.takeIf { it.isNotBlank() },
            ev.round.takeIf { it.isNotBlank() && it != "0" },
        ).joinToString("  ·  "), color = EvMuted, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * Candidatos para tunear un evento: feeds manuales, canales del EPG del proveedor y
 * feeds del catálogo, sin duplicados y solo vivos; los manuales van primero y se
 * recorta a 6.
 */
internal suspend fun resolveTuneCandidates(ev: SportEvent, ctx: Context): List<LiveChannel> =
    withContext(Dispatchers.IO) {
        // Manual feeds are listed first so that distinctBy, which keeps the first item for each
        // id, keeps the manual entry over a same-id channel from the EPG or the catalog. The order
        // of sources is manual, then exact EPG matches for the event's time, then catalog feeds.
        val manual = LiveCatalog.manualFeedsFor(ev.home, ev.away)
        // Deduplication runs before the alive filter, so for a repeated id only the first
        // occurrence is kept and judged. The sort on a Boolean puts true first and is stable, so
        // each group keeps its source order. For example, 2 manual, 5 EPG and 3 catalog channels
        // with one repeat, all alive, give 9 distinct channels, and the result is the 2 manual
        // ones plus the first 4 others.
        val epgExact = ProviderEpg.channelsForEventExact(ev.home, ev.away, ev.ts, ctx.cacheDir)
        (manual + epgExact + LiveCatalog.findEventFeeds(ev.home, ev.away))
            .distinctBy { it.id }
            .filter { it.alive }
            // Los manuales primero, antes de recortar a 6.
            .sortedByDescending { it in manual }
            .take(6)
    }
