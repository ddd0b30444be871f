/*
 * Connects the app to its JSON backend for sign-in, catalog, playback URLs, watch progress,
 * personal lists, admin account management and live channels, and fetches football fixtures,
 * league tables and broadcast channels from public sports APIs. ReelplayApi sends almost every
 * backend call through request or requestArray, which build the URL from store.apiBase plus
 * "/api/v1" and a route, attach the bearer token, and on a 401 call restoreAccess once before
 * retrying. Sign-in has to come first, because login and redeem write the base URL, tokens and
 * credentials into SessionStore, and every later call reads them from there. Parsed results are
 * also pushed into shared singletons (DemoCatalog.live, several LiveCatalog fields,
 * ProviderEpg.api) that other code reads. Top-level helpers build the two OkHttp client setups,
 * turn ISO timestamps into remaining-time labels, and load league tables through a cache and a
 * chain of fallbacks.
 */
package com.taldalor.reelplay.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * One backend session bound to a SessionStore. The store is read on every call for the base URL
 * and tokens, and it is written by login, redeem, refreshSession and unlockAdult. cacheDir only
 * gives the general JSON client a disk cache. Creating an instance also registers it with
 * ProviderEpg.
 */
class ReelplayApi(
    private val store: SessionStore,
    private val androidId: String,
    cacheDir: File? = null,
) {
    /**
     * General JSON client used by request when no other client is passed, and always by
     * requestArray. Its call timeout is the sum of both values, 12 + 45 = 57 s. With a cacheDir it
     * keeps up to 64 MiB of HTTP cache under cacheDir/http.
     */
    private val client =
        cloudClient(connectSeconds = 12, readSeconds = 45, cacheDir = cacheDir)
    // Inicio de sesión: más tiempo de conexión
    private val loginClient =
        cloudClient(connectSeconds = 20, readSeconds = 45)
    /**
     * Media type attached to every JSON request body that request builds, including the "{}"
     * placeholder body.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Publishes this instance so ProviderEpg can call loadProviderEpg. If several instances are
     * created, the last one replaces the earlier ones.
     */
    init { ProviderEpg.api = this }

    /**
     * Unauthenticated GET, so it works before any sign-in, but it still needs store.apiBase to be
     * set. Missing fields fall back to the opt* defaults (false, 0 or empty text), and a blank
     * message is replaced by the built-in notice.
     */
    fun checkAppUpdate(client: String, versionCode: Int): AppUpdateStatus {
        val data = request("GET", "/app-update?client=$client&versionCode=$versionCode", null, auth = false)
        return AppUpdateStatus(
            updateAvailable = data.optBoolean("updateAvailable"),
            latestVersionCode = data.optInt("latestVersionCode"),
            latestVersionName = data.optString("latestVersionName"),
            apkUrl = data.optString("apkUrl"),
            force = data.optBoolean("force"),
            message = data.optString("message").ifBlank { "Hay una nueva versión de REELPLAY. Actualiza para continuar." },
        )
    }

    /**
     * Tries each candidate base URL in order until one answers. Only an IOException (network
     * failure) moves on to the next base. A server error raised by request (IllegalStateException)
     * or a missing accessToken (JSONException) escapes at once without trying the rest. On success
     * the tokens, display fields and the password are all stored, so restoreAccess can sign in
     * again later.
     */
    fun login(apiBase: String, email: String, password: String) {
        val normalizedEmail = email.trim().lowercase().replace(" ", "")
        // Prueba primero el servidor en la nube; la base local solo si es la del emulador
        val candidates = linkedSetOf("https://api.cloud.example")
        apiBase.trim().trimEnd(*charArrayOf())
            .takeIf { it.startsWith("http://10.0.2.2") }
            ?.let { candidates.add(it) }

        // Starting value so the final message still has something to report if no attempt ran at
        // all.
        var lastError: Exception = IllegalStateException("No se pudo conectar")
        for (base in candidates) {
            if (base.isBlank()) continue
            try {
                // This must be set before calling request, because request builds its URL from
                // store.apiBase. A failed attempt leaves the store pointing at the base it last
                // tried.
                store.apiBase = base
                // The device block sends androidId, or a fixed fallback when it is blank, and the
                // device model cut to 80 characters.
                val body = JSONObject()
                    .put("email", normalizedEmail)
                    .put("password", password)
                    .put(
                        "device",
                        JSONObject()
                            .put("fingerprint", androidId.ifBlank { "android-device" })
                            .put("name", "" + Build.MODEL.ifBlank { "REELPLAY Android" }.take(80))
                            .put("platform", "")
                    )
                // Uses the login client, which has a longer connect timeout. auth = false means no
                // bearer header is sent and a 401 cannot trigger restoreAccess, so there is no
                // refresh recursion while signing in.
                val data = request("POST", "/auth/login", body, auth = false, http = loginClient)
                store.accessToken = data.getString("accessToken")
                store.refreshToken = data.optString("refreshToken")
                val user = data.optJSONObject("user") ?: JSONObject()
                // A blank username falls back to the part of the email before "@", for example
                // "ana" from "ana@x".
                val username = user.optString("username").ifBlank {
                    normalizedEmail.substringBefore("@")
                }
                // store.email actually holds the username. restoreAccess passes this value back
                // into login as the email.
                store.email = username.ifBlank { normalizedEmail }
                // The plain password is kept in the store because restoreAccess needs it to sign
                // in again when the refresh token cannot be used.
                store.password = password
                store.role = user.optString("role")
                store.displayName = user.optString("displayName")
                return
            } catch (e: IOException) {
                lastError = e
            }
        }
        // Reached only after every candidate failed with an IOException. The last network error's
        // message is appended.
        throw IllegalStateException("REELPLAY no alcanzó el servidor en la nube. ${lastError.message ?: ""}")
    }

    // Inicio de sesión con un código en lugar de correo y contraseña.
    fun redeem(apiBase: String, code: String) {
        // Codes are uppercased with all spaces removed, for example " ab 12 cd " becomes "AB12CD".
        // The candidate bases and the error handling then follow login exactly.
        val normalizedCode = code.trim().uppercase().replace(" ", "")
        val candidates = linkedSetOf("https://api.cloud.example")
        apiBase.trim().trimEnd(*charArrayOf())
            .takeIf { it.startsWith("http://10.0.2.2") }
            ?.let { candidates.add(it) }

        var lastError: Exception = IllegalStateException("No se pudo conectar")
        for (base in candidates) {
            if (base.isBlank()) continue
            try {
                store.apiBase = base
                val body = JSONObject()
                    .put("code", normalizedCode)
                    .put(
                        "device",
                        JSONObject()
                            .put("fingerprint", androidId.ifBlank { "android-device" })
                            .put("name", "" + Build.MODEL.ifBlank { "REELPLAY Android" }.take(80))
                            .put("platform", "")
                    )
                // Same client and unauthenticated call as login, but the request goes to the
                // redeem route and carries the code instead of credentials.
                val data = request("POST", "/auth/redeem", body, auth = false, http = loginClient)
                store.accessToken = data.getString("accessToken")
                store.refreshToken = data.optString("refreshToken")
                val user = data.optJSONObject("user") ?: JSONObject()
                // With no username in the response, the normalized code itself becomes the stored
                // login name.
                store.email = user.optString("username").ifBlank { normalizedCode }
                // The code is stored as the password. If a refresh later fails, restoreAccess
                // sends this name and code pair through login, which uses the login route.
                store.password = normalizedCode
                store.role = user.optString("role")
                store.displayName = user.optString("displayName")
                return
            } catch (e: IOException) {
                lastError = e
            }
        }
        throw IllegalStateException("REELPLAY no alcanzó el servidor en la nube. ${lastError.message ?: ""}")
    }

    /**
     * Builds the title list with all movies first, then all series, each in server order, and
     * replaces DemoCatalog.live with it. A missing array counts as empty, while an array element
     * that is not an object makes getJSONObject throw.
     */
    fun loadCatalog(): List<DemoTitle> {
        val data = request("GET", "/catalog", null)
        val titles = mutableListOf<DemoTitle>()
        val movies = data.optJSONArray("movies") ?: JSONArray()
        for (i in 0 until movies.length()) {
            val item = movies.getJSONObject(i)
            titles.add(item.movieTitle())
        }
        val series = data.optJSONArray("series") ?: JSONArray()
        for (i in 0 until series.length()) {
            titles.add(series.getJSONObject(i).seriesTitle())
        }
        DemoCatalog.live = titles
        return titles
    }


    /**
     * Builds the "continue watching" row by merging local and remote progress, keeping one entry
     * per catalog title. Progress on different episodes of one series competes for that series'
     * single slot.
     */
    fun loadContinueWatching(titles: List<DemoTitle> = DemoCatalog.titles): List<DemoTitle> {
        // Keyed by title id. The linked map keeps first-insertion order, but the final order comes
        // from the sort further down.
        val bestByTitle = LinkedHashMap<String, ProgressHit>()

        // Ignores positions under 8 s, the same limit saveProgress uses to clear local progress. A
        // content id matches a title through its id, its playId or any episode id, and the first
        // matching title wins. A newer or equal updatedAt replaces the current hit, so on a tie
        // the later call (remote) wins.
        fun considerProgress(contentId: String, positionSeconds: Int, updatedAt: Long) {
            if (contentId.isBlank() || positionSeconds < 8) return
            val title = titles.firstOrNull { t ->
                t.id == contentId ||
                    t.playId == contentId ||
                    t.episodes.any { ep -> ep.id == contentId }
            } ?: return
            val current = bestByTitle[title.id]
            if (current == null || updatedAt >= current.updatedAt) {
                bestByTitle[title.id] = ProgressHit(contentId, positionSeconds, updatedAt)
            }
        }

        // 1) Progreso guardado en el dispositivo.
        store.listLocalProgress().forEach { row ->
            considerProgress(row.contentId, row.positionSeconds, row.updatedAt)
        }

        // 2) Progreso sincronizado con el servidor.
        val remote = runCatching { requestArray("/progress") }.getOrNull()
        // remote is null when the progress request failed, so offline only local rows count.
        if (remote != null) {
            // Remote entries carry no usable timestamp here, so each gets "now minus its index" in
            // milliseconds: index 0 gets now, index 1 gets now − 1. They usually outrank local
            // rows, and server order becomes recency order.
            val baseTime = System.currentTimeMillis()
            for (i in 0 until remote.length()) {
                // Non-object entries are skipped instead of failing the whole list.
                val p = remote.optJSONObject(i) ?: continue
                considerProgress(
                    p.optString("contentId"),
                    p.optInt("positionSeconds"),
                    baseTime - i.toLong(),
                )
            }
        }

        // Más reciente = más arriba en "Continuar viendo".
        return bestByTitle.entries
            .sortedWith(ContinueWatchingOrder())
            .mapNotNull { (titleId, hit) ->
                val title = titles.find { it.id == titleId } ?: return@mapNotNull null
                // Titles whose id no longer appears in the list are dropped by the mapNotNull
                // above.
                continueTitle(title, hit.contentId, hit.positionSeconds)
            }
    }

    /**
     * Returns the resume position in milliseconds. The server's value is tried first, then local
     * storage. For example, 125 remote seconds become 125000 ms.
     */
    fun savedPositionMs(title: DemoTitle, contentId: String): Long {
        val target = playbackTarget(title, contentId)
        // The route segment depends on the resolved kind: episodes use "/progress/episodes/{id}",
        // everything else "/progress/movies/{id}".
        val remotePath =
            "/progress/${if (target.kind == "EPISODE") "episodes" else "movies"}/${target.contentId}"
        // A remote 0 becomes null through takeIf, and so does any request failure, so both fall
        // back to the locally saved seconds.
        val remoteSeconds = runCatching {
            request("GET", remotePath, null)
                .optInt("positionSeconds")
                .takeIf { it > 0 }
        }.getOrNull() ?: store.getLocalProgressSeconds(target.contentId)
        // coerceAtLeast keeps a negative stored value from producing a negative seek position.
        return remoteSeconds.coerceAtLeast(0) * 1000L
    }

    /**
     * Saves progress locally first, then sends it to the server as best effort. Remote failures
     * are swallowed, so the local copy is the one that can be relied on.
     */
    fun saveProgress(title: DemoTitle, contentId: String, positionMs: Long, durationMs: Long) {
        val target = playbackTarget(title, contentId)
        // Integer division drops the milliseconds, so 7999 ms counts as 7 s and falls below the 8
        // s limit.
        val positionSeconds = (positionMs / 1000L).toInt().coerceAtLeast(0)
        val durationSeconds = (durationMs / 1000L).toInt().coerceAtLeast(0)
        // Casi terminado: en los últimos 30 s o pasado el 92 %
        val nearEnd = durationSeconds > 0 &&
            (positionSeconds >= durationSeconds - 30 || positionSeconds.toDouble() / durationSeconds >= 0.92)
        // Clears instead of saving when under 8 s or near the end. For a 3000 s title, 92 % is
        // 2760 s, which comes before 3000 − 30 = 2970. For a 300 s title, 270 s comes before 276
        // s. A zero duration never counts as near the end.
        if (positionSeconds < 8 || nearEnd) {
            store.clearLocalProgress(target.contentId)
        } else {
            store.putLocalProgress(target.contentId, target.kind, positionSeconds, durationSeconds)
        }
        // The server always receives the raw position, even when the local row was just cleared
        // for being near the end.
        runCatching {
            request(
                "PUT",
                "/progress",
                JSONObject()
                    .put("contentKind", target.kind)
                    .put("contentId", target.contentId)
                    .put("positionSeconds", positionSeconds)
                    .put("durationSeconds", durationSeconds),
                auth = true,
            )
        }
    }

    /**
     * Any failure, or a missing array, gives an empty set. Entries without a non-blank content id
     * are skipped.
     */
    fun loadMyListIds(): Set<String> = (runCatching { requestArray("/me/list") }.getOrNull() ?: JSONArray())
        .let { arr ->
            buildSet {
                for (i in 0 until arr.length()) {
                    val id = arr.optJSONObject(i)?.optString("contentId").orEmpty()
                    if (id.isNotBlank()) add(id)
                }
            }
        }

    /**
     * Fire-and-forget toggle. Failures are swallowed, so the caller cannot tell whether the server
     * changed.
     */
    fun setMyList(title: DemoTitle, inList: Boolean) {
        runCatching {
            request(
                "PUT",
                "/me/list",
                JSONObject()
                    .put("contentKind", title.prefKind())
                    .put("contentId", title.id)
                    .put("inList", inList),
                auth = true,
            )
        }
    }

    /**
     * Only reactions with a value above 0 count as liked. Zero or negative values and blank ids
     * are left out.
     */
    fun loadLikedIds(): Set<String> = (runCatching { requestArray("/me/reactions") }.getOrNull() ?: JSONArray())
        .let { arr ->
            buildSet {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    if (o.optInt("value") > 0) {
                        val id = o.optString("contentId")
                        if (id.isNotBlank()) add(id)
                    }
                }
            }
        }

    /**
     * Sends 1 for liked and 0 to clear. No negative value is ever sent from here. Errors are
     * swallowed, as in setMyList.
     */
    fun setReaction(title: DemoTitle, liked: Boolean) {
        runCatching {
            request(
                "PUT",
                "/me/reactions",
                JSONObject()
                    .put("contentKind", title.prefKind())
                    .put("contentId", title.id)
                    .put("value", if (liked) 1 else 0),
                auth = true,
            )
        }
    }

    // Aprueba un código de vinculación usando la sesión actual.
    fun approvePairCode(code: String) {
        // Unlike the list and reaction setters, failures here propagate to the caller.
        request(
            "POST",
            "/pair/approve",
            JSONObject().put("code", code.trim()),
            auth = true,
        )
    }

    /**
     * Only SERIES maps to "SERIES". Every other kind is reported as "MOVIE".
     */
    private fun DemoTitle.prefKind(): String = when (kind) {
        DemoTitle.Kind.SERIES -> "SERIES"
        else -> "MOVIE"
    }

    /**
     * Returns a copy with playId pointing at the watched content, so playback resumes there, plus
     * a label with whole minutes floored and at least 1: 90 s gives 1, 610 s gives 10. Movies get
     * "Continuar · 10 min". Episodes combine season, episode and minute.
     */
    private fun continueTitle(title: DemoTitle, contentId: String, positionSeconds: Int): DemoTitle {
        val episode = title.episodes.find { it.id == contentId }
        val minute = (positionSeconds / 60).coerceAtLeast(1)
        return title.copy(
            playId = contentId,
            continueLabel = if (episode != null) "" + episode.seasonNumber + "" + episode.episodeNumber + "" + minute + " min" else "Continuar · " + minute + " min",
        )
    }

    /**
     * Picks what progress is stored against. Episodes are looked up in this order: the exact id,
     * then for series the playId episode, then the first episode. A movie, or a series without
     * episodes, becomes a MOVIE target using the title id.
     */
    private fun playbackTarget(title: DemoTitle, contentId: String): PlaybackTarget {
        val episode = title.episodes.find { it.id == contentId }
            ?: if (title.kind == DemoTitle.Kind.SERIES) {
                title.episodes.find { it.id == title.playId } ?: title.episodes.firstOrNull()
            } else {
                null
            }
        return if (episode != null) {
            PlaybackTarget(kind = "EPISODE", contentId = episode.id)
        } else {
            PlaybackTarget(kind = "MOVIE", contentId = title.id)
        }
    }

    /**
     * Asks the server for a stream URL. For series the episode id comes from, in order, an exact
     * episode match, any non-blank playId, or the first episode. With none, the movie route with
     * the title id is used.
     */
    fun playback(title: DemoTitle, contentId: String = title.id): String? {
        val episodeId = if (title.kind == DemoTitle.Kind.SERIES) {
            title.episodes.find { it.id == contentId }?.id
                ?: title.playId.takeIf { it.isNotBlank() }
                ?: title.episodes.firstOrNull()?.id
        } else {
            null
        }
        val route = if (episodeId != null) "/playback/episodes/$episodeId" else "/playback/movies/${title.id}"
        // Un reintento breve si la primera petición falla.
        val data = try {
            // Any failure gets exactly one more try after 400 ms. If the second attempt fails, its
            // exception reaches the caller. The sleep blocks the calling thread.
            request("POST", route, null)
        } catch (e: Exception) {
            Thread.sleep(400)
            request("POST", route, null)
        }
        val streamUrl = data.optString("streamUrl")
        // optString can return the text "null" for a JSON null, so that counts as missing too. A
        // relative URL is then made absolute against the current base.
        if (streamUrl.isNullOrBlank() || streamUrl == "null") return null
        return absUrl(streamUrl)
    }

    /**
     * Trims and lowercases the username. With an "@", the part before it becomes the login and the
     * whole value the email. Without one, the login is kept and an email is built from it plus a
     * fixed local domain.
     */
    fun createUser(name: String, username: String, password: String): String {
        val cleanUsername = username.trim().lowercase()
        val login = if (cleanUsername.contains("@")) cleanUsername.substringBefore("@") else cleanUsername
        val email = if (cleanUsername.contains("@")) cleanUsername else "$login@reelplay.local"
        val data = request(
            "POST",
            "/admin/users",
            JSONObject()
                .put("displayName", name.trim())
                .put("username", login)
                .put("email", email)
                .put("password", password),
        )
        // getJSONObject and getString throw JSONException if the "user" object or the read field
        // is missing, so the caller gets an exception instead of an empty id.
        return data.getJSONObject("user").getString("")
    }

    fun grantTrial(userId: String, hours: Int) {
        request(
            "POST",
            "/admin/memberships/trial",
            JSONObject().put("userId", userId).put("hours", hours),
        )
    }

    fun deleteUser(userId: String) {
        request("DELETE", "/admin/users/$userId", null)
    }

    /**
     * Joins the user list with each user's latest membership. Both arrays are fetched with
     * requestArray, so either failing aborts the whole call.
     */
    fun listAccounts(): List<MemberAccount> {
        val users = requestArray("/admin/users")
        val memberships = requestArray("/admin/memberships")
        // La membresía más reciente de cada cuenta
        val byUser = HashMap<String, JSONObject>()
        for (i in 0 until memberships.length()) {
            val membership = memberships.getJSONObject(i)
            val userId = membership.optString("userId")
            // A membership replaces the stored one when its createdAt is newer or equal, so on a
            // tie the later array entry wins. An unparseable createdAt reads as 0 and loses to any
            // parseable one.
            val existing = byUser[userId]
            if (existing == null || isoMillis(membership.optString("createdAt")) >=
                isoMillis(existing.optString("createdAt"))
            ) {
                byUser[userId] = membership
            }
        }
        return (0 until users.length()).map { i ->
            val user = users.getJSONObject(i)
            // This value is both the account's userId and the key into byUser, so it has to match
            // the memberships' userId field.
            val id = user.getString("")
            val membership = byUser[id]
            MemberAccount(
                userId = id,
                name = user.optString("displayName")
                    .ifBlank { user.optString("username").ifBlank { user.optString("email") } },
                email = user.optString("username").ifBlank { user.optString("email") },
                role = user.optString("role"),
                accountStatus = user.optString("status"),
                membershipId = membership?.optString("").takeUnless { it.isNullOrBlank() },
                membershipStatus = membership?.optString("status").takeUnless { it.isNullOrBlank() },
                endsAt = membership?.optString("endsAt").takeUnless { it.isNullOrBlank() || it == "null" },
            )
        }
    }

    fun grantMembership(userId: String) {
        request("POST", "/admin/memberships/grant", JSONObject().put("userId", userId))
    }

    fun cancelMembership(membershipId: String) {
        request("POST", "/admin/memberships/$membershipId/revoke", null)
    }

    fun setUserStatus(userId: String, status: String) {
        request("PATCH", "/admin/users/$userId", JSONObject().put("status", status))
    }

    // Operaciones masivas (en lote) sobre varias cuentas a la vez.
    fun grantMany(userIds: List<String>) {
        // Runs one request per id, in order. The first failure stops the loop, and the grants
        // already sent stay applied.
        userIds.forEach { grantMembership(it) }
    }

    fun cancelMany(accounts: List<MemberAccount>) {
        // Accounts without a membership id are skipped. Otherwise this behaves like grantMany: in
        // order, stopping at the first failure.
        accounts.mapNotNull { it.membershipId }.forEach { cancelMembership(it) }
    }

    fun setManyStatus(userIds: List<String>, status: String) {
        // Sequential PATCH per user. A failure partway leaves earlier users already changed.
        userIds.forEach { setUserStatus(it, status) }
    }

    /**
     * A missing membership object becomes an empty one, so the plan reads as inactive, limited and
     * 0 days left. unlimited alone is enough to make the plan active.
     */
    fun loadMyPlan(): MyPlan {
        val member = request("GET", "", null).optJSONObject("membership") ?: JSONObject()
        val unlimited = member.optBoolean("unlimited")
        val active = member.optString("status") == "ACTIVE" || member.optBoolean("unlimited")
        val daysLeft = member.optInt("daysLeft", 0)
        // Both blank and the text "null" count as no end date.
        val endsAt = member.optString("endsAt").takeUnless { it.isNullOrBlank() || it == "null" }
        val legalOnly = member.optBoolean("legalOnly")
        return MyPlan(unlimited = unlimited, active = active, daysLeft = daysLeft, endsAt = endsAt, legalOnly = legalOnly)
    }

    /**
     * Converts duration seconds to whole minutes, so 5430 s becomes "90 min" and anything under 60
     * s shows no duration. A numeric year read as a double, such as 2019.0, loses its ".0". A JSON
     * null year becomes empty text.
     */
    private fun JSONObject.movieTitle(): DemoTitle {
        val minutes = optInt("durationSeconds", 0) / 60
        val genres = readGenres(this, optString("title"), optString("synopsis"))
        return DemoTitle(
            id = getString(""),
            name = getString("title"),
            year = opt("year")?.toString()?.removeSuffix(".0").orEmpty().let { if (it == "null") "" else it },
            kind = DemoTitle.Kind.MOVIE,
            genre = genres.firstOrNull() ?: "Película",
            rating = "REELPLAY",
            synopsis = optString("synopsis").ifBlank { "Publicado en REELPLAY. Solo streaming." },
            duration = if (minutes > 0) "$minutes min" else "",
            tagline = "",
            posterUrl = absUrl(optString("posterUrl")),
            genres = genres,
        )
    }

    /**
     * Flattens every season into one episode list in server order. A season without a number
     * counts as 1, and an episode without a number gets its 1-based position. playId starts at the
     * first episode, and duration shows the episode count, for example "12 episodios".
     */
    private fun JSONObject.seriesTitle(): DemoTitle {
        val episodes = mutableListOf<DemoEpisode>()
        val seasons = optJSONArray("seasons") ?: JSONArray()
        for (s in 0 until seasons.length()) {
            val season = seasons.getJSONObject(s)
            val seasonNumber = season.optInt("seasonNumber", 1)
            val eps = season.optJSONArray("episodes") ?: JSONArray()
            for (e in 0 until eps.length()) {
                val episode = eps.getJSONObject(e)
                val minutes = episode.optInt("durationSeconds", 0) / 60
                episodes.add(
                    DemoEpisode(
                        id = episode.getString(""),
                        name = episode.optString("title").ifBlank { "Episodio ${episode.optInt("episodeNumber", e + 1)}" },
                        seasonNumber = seasonNumber,
                        episodeNumber = episode.optInt("episodeNumber", e + 1),
                        duration = if (minutes > 0) "$minutes min" else "",
                    )
                )
            }
        }
        val episodeCount = episodes.size
        val genres = readGenres(this, optString("title"), optString("synopsis"))
        return DemoTitle(
            id = getString(""),
            name = getString("title"),
            year = opt("year")?.toString()?.removeSuffix(".0").orEmpty().let { if (it == "null") "" else it },
            kind = DemoTitle.Kind.SERIES,
            genre = genres.firstOrNull() ?: "Serie",
            rating = "REELPLAY",
            synopsis = optString("synopsis").ifBlank { "Serie publicada en REELPLAY." },
            duration = if (episodeCount > 0) "$episodeCount episodios" else "",
            tagline = "",
            posterUrl = absUrl(optString("posterUrl")),
            playId = episodes.firstOrNull()?.id.orEmpty(),
            episodes = episodes,
            genres = genres,
        )
    }

    // Géneros publicados por la plataforma. Si no llegan, se infieren del título/sinopsis.
    private fun readGenres(item: JSONObject, title: String, synopsis: String): List<String> {
        // Uses the server's labels when any are non-blank, normalizes each one, and removes
        // duplicates after normalizing, so "Action" and "Accion" together give a single "Acción".
        // Otherwise genres are guessed from the title and synopsis.
        val fromApi = item.optJSONArray("genres")
        if (fromApi != null && fromApi.length() > 0) {
            val list = mutableListOf<String>()
            for (i in 0 until fromApi.length()) {
                val label = fromApi.optString(i).trim()
                if (label.isNotBlank()) list.add(normalizeGenreLabel(label))
            }
            if (list.isNotEmpty()) return list.distinct()
        }
        return inferGenres("$title $synopsis")
    }

    /**
     * Works on a lowercased copy, and the first matching branch decides, so order matters: "Action
     * & Adventure" becomes "Acción", never "Aventura". A label mixing drama and comedy words
     * becomes "Drama".
     */
    private fun normalizeGenreLabel(raw: String): String {
        val n = raw.lowercase().replace("", "").replace("", "").replace("", "").replace("", "").replace("", "")
        return when {
            n.contains("action") || n.contains("accion") -> "Acción"
            n.contains("drama") -> "Drama"
            n.contains("comedy") || n.contains("comedia") -> "Comedia"
            n.contains("horror") || n.contains("terror") -> "Terror"
            n.contains("science") || n.contains("") || n.contains("ciencia") || n.contains("fantasia") || n.contains("fantasy") -> "Ciencia ficción"
            n.contains("animation") || n.contains("animacion") || n.contains("anime") -> "Animación"
            n.contains("crime") || n.contains("crimen") || n.contains("thriller") || n.contains("suspenso") -> "Crimen"
            n.contains("romance") || n.contains("romant") -> "Romance"
            n.contains("western") || n.contains("oeste") -> "Western"
            n.contains("") || n.contains("guerra") || n.contains("history") || n.contains("historia") -> "Historia"
            n.contains("document") -> "Documental"
            n.contains("family") || n.contains("familia") -> "Familiar"
            n.contains("adventure") || n.contains("aventura") -> "Aventura"
            else -> raw.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }
    }

    /**
     * Unlike normalizeGenreLabel, every matching pattern adds a genre, in fixed order. The linked
     * set keeps each genre once at its first position, so the second "Acción" pattern never
     * duplicates it. Example: "un detective sin humor" gives ["Comedia", "Crimen"]. With no match
     * the result is ["Otros"].
     */
    private fun inferGenres(text: String): List<String> {
        val t = text.lowercase().replace("", "").replace("", "").replace("", "").replace("", "").replace("", "")
        val found = linkedSetOf<String>()
        if (Regex("accion|action|pelea|combate|guerra|policia|asesino|mercenario|militar").containsMatchIn(t)) found.add("Acción")
        if (Regex("drama|tragedia|familia|destino|amor imposible").containsMatchIn(t)) found.add("Drama")
        if (Regex("comedia|comedy|humor|risa|divertid").containsMatchIn(t)) found.add("Comedia")
        if (Regex("terror|horror|posesion|demonio|fantasma|miedo").containsMatchIn(t)) found.add("Terror")
        if (Regex("ciencia|espacial|alien|cyber|futuro|robot|sci-?fi|fantasia").containsMatchIn(t)) found.add("Ciencia ficción")
        if (Regex("animacion|anime|panda|cartoon|dibujos").containsMatchIn(t)) found.add("Animación")
        if (Regex("crimen|mafia|cartel|narco|detective|thriller|suspenso|banda").containsMatchIn(t)) found.add("Crimen")
        if (Regex("romance|romant|enamor").containsMatchIn(t)) found.add("Romance")
        if (Regex("western|oeste|vaquero|forajido|yellowstone|primeval|dutton|marshal").containsMatchIn(t)) found.add("Western")
        if (Regex("samurai|ninja|japon feudal|guerrero").containsMatchIn(t)) found.add("Acción")
        if (found.isEmpty()) found.add("Otros")
        return found.toList()
    }

    /**
     * Blank or "null" gives empty text, and absolute http(s) URLs pass through unchanged. Anything
     * else is joined to the current store.apiBase with the "/api/v1" prefix added once: "/p/a.jpg"
     * and "p/a.jpg" both become base + "/api/v1/p/a.jpg", while "/api/v1/p" keeps its path.
     */
    private fun absUrl(path: String): String {
        val clean = path.trim()
        if (clean.isBlank() || clean == "null") return ""
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean
        val base = store.apiBase.trimEnd(*charArrayOf())
        val route = when {
            clean.startsWith("/api/v1/") -> clean
            clean.startsWith("/") -> "/api/v1$clean"
            else -> "/api/v1/$clean"
        }
        return "$base$route"
    }

    // Descarga el APK de actualización en streaming y reporta el progreso en porcentaje.
    fun downloadApk(url: String, dest: File, onProgress: (Int) -> Unit) {
        // Downloads with the streaming client, which has no read or call timeout and sends no
        // bearer token. A non-2xx status throws before anything is written. dest is overwritten,
        // and a failure midway leaves a partial file behind.
        val request = Request.Builder().url(url).get().build()
        mediaCloudClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Error ${response.code} al descargar")
            val body = response.body ?: throw IllegalStateException("Descarga vacía")
            // contentLength is -1 when the server sends no length. Progress is then never
            // reported, though the download still finishes.
            val total = body.contentLength()
            dest.parentFile?.mkdirs()
            body.byteStream().use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var downloaded = 0L
                    var lastPct = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        if (total > 0) {
                            // The callback fires only when the whole percentage changes. For a
                            // 2,000,000-byte file, the first 65,536-byte read gives 3, and the
                            // last read gives 100.
                            val pct = (downloaded * 100L / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                }
            }
        }
    }

    /**
     * One field holds the alternate sources as JSON array text. A blank value, "[]", "null" or
     * text that fails to parse all give an empty list. A blank logo becomes null.
     */
    private fun parseLiveChannel(ch: JSONObject): LiveChannel {
        val sources = ch.optString("").let { s ->
            if (s.isBlank() || s == "[]" || s == "null") emptyList()
            else try { JSONArray(s).let { a -> (0 until a.length()).map { a.getString(it) } } } catch (e: Exception) { emptyList() }
        }
        return LiveChannel(
            id = ch.optString(""),
            num = ch.optInt("num"),
            name = ch.optString("name"),
            category = ch.optString("category"),
            logo = ch.optString("logo").ifBlank { null },
            url = ch.optString("url"),
            status = ch.optString("status", ""),
            alt = sources,
        )
    }

    /**
     * A country without a "channels" array yields no channels. A non-object element makes
     * getJSONObject throw.
     */
    private fun parseLiveChannels(co: JSONObject): List<LiveChannel> {
        val list = co.optJSONArray("channels") ?: return emptyList()
        return (0 until list.length()).map { parseLiveChannel(list.getJSONObject(it)) }
    }

    // Grupos que se muestran cuando no hay región elegida.
    private val usGroups: Set<String> =
        setOf("", "Honduras", "USA Networks", "USA Prime Time", "Sports", "Sports Networks", "Movie Channels", "News", "Kids", "Canada", "24 7 Channels", "Deportes", "Deportes Premium", "ESPN", "FOX Sports", "Telemundo", "Univision", "Unimas", "Latinos", "Cultura", "Infantil", "Noticias", "Peliculas", "Entretenimiento", "Music", "Religion", "24 7 Cinema", "24 7 Infantil", "24 7 Novelas", "24 7 Peliculas", "24 7 Series")
    /**
     * Returns the list untouched whenever store.liveRegion differs from the value compared here.
     * Otherwise it keeps only countries whose code is in usGroups, and falls back to the full list
     * when that filter leaves nothing.
     */
    private fun applyLiveRegion(countries: List<LiveCountry>): List<LiveCountry> {
        if (store.liveRegion != "") return countries
        val us = countries.filter { it.code in usGroups }
        return if (us.isNotEmpty()) us else countries
    }
    /**
     * Produces an "&adultPin=…" suffix, so it is only appended to routes that already have a query
     * string. With no saved pin it adds nothing.
     */
    private fun livePinParam(): String =
        if (store.adultPin.isNotBlank()) "&adultPin=${store.adultPin}" else ""

    /**
     * Missing "groups" gives an empty list. Each group keeps its name and item count, and a
     * missing count becomes 0.
     */
    fun loadXtGroups(kind: String): List<XtGroup> {
        val data = request("GET", "/catalog/xt?groups=1&kind=$kind", null, auth = true)
        val ga = data.optJSONArray("groups") ?: return emptyList()
        return (0 until ga.length()).map {
            val o = ga.getJSONObject(it)
            XtGroup(o.optString("name"), o.optInt("count"))
        }
    }

    /**
     * The POST asks the server to ingest the series and returns its seasons, which are flattened
     * into one list. Seasons without an episodes array are skipped, and a missing episode number
     * falls back to its 1-based position.
     */
    fun ingestXtSeries(id: String): List<DemoEpisode> {
        val data = request("POST", "/catalog/xt/series/$id/ingest", null, auth = true)
        val sa = data.optJSONArray("seasons") ?: return emptyList()
        val out = mutableListOf<DemoEpisode>()
        for (s in 0 until sa.length()) {
            val season = sa.getJSONObject(s).optInt("seasonNumber", 1)
            val eps = sa.getJSONObject(s).optJSONArray("episodes") ?: continue
            for (e in 0 until eps.length()) {
                val o = eps.getJSONObject(e)
                out.add(DemoEpisode(id = o.optString(""), name = o.optString("title"), seasonNumber = season, episodeNumber = o.optInt("episodeNumber", e + 1)))
            }
        }
        return out
    }

    /**
     * The group name is URL-encoded, while kind is inserted as given. A JSON null year becomes
     * null, whereas a missing year reads as 0 through optInt.
     */
    fun loadXtItems(kind: String, group: String): List<XtItem> {
        val data = request("GET", "/catalog/xt?kind=$kind&group=${java.net.URLEncoder.encode(group, "UTF-8")}", null, auth = true)
        val arr = data.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it); XtItem(o.optString(""), o.optString("title"), if (o.isNull("year")) null else o.optInt("year"), o.optString("posterKey"), o.optString("synopsis")) }
    }

    fun searchXt(kind: String, q: String): List<XtItem> {
        // Same response shape and mapping as loadXtItems, but filtered by a URL-encoded search
        // term instead of a group.
        val data = request("GET", "/catalog/xt?kind=$kind&search=${java.net.URLEncoder.encode(q, "UTF-8")}", null, auth = true)
        val arr = data.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map { val o = arr.getJSONObject(it); XtItem(o.optString(""), o.optString("title"), if (o.isNull("year")) null else o.optInt("year"), o.optString("posterKey"), o.optString("synopsis")) }
    }

    /**
     * Fetches group headers only: every country starts with no channels and loaded = false. The
     * region filter is applied, and the result replaces LiveCatalog.countries, dropping any
     * channels loaded earlier.
     */
    fun loadLiveGroups(): List<LiveCountry> {
        val data = request("GET", "/live/channels?groups=1", null, auth = true)
        val list = mutableListOf<LiveCountry>()
        val ca = data.optJSONArray("countries") ?: return list
        for (i in 0 until ca.length()) {
            val co = ca.getJSONObject(i)
            list.add(LiveCountry(co.optString("code"), co.optString("name"), channels = emptyList(), count = co.optInt("count"), loaded = false))
        }
        val applied = applyLiveRegion(list)
        LiveCatalog.countries = applied
        return applied
    }

    // Solo códigos de grupo, sin canales.
    fun loadLiveGroupCodes(): List<String> {
        // Same request as loadLiveGroups, but without the region filter and without touching
        // LiveCatalog.
        val data = request("GET", "/live/channels?groups=1", null, auth = true)
        val ca = data.optJSONArray("countries") ?: return emptyList()
        return (0 until ca.length()).map { ca.getJSONObject(it).optString("code") }
    }

    // Canales de los grupos que alimentan los eventos en vivo.
    fun loadEventFeedGroups(codes: List<String>): List<LiveChannel> {
        // One request per code, in order. Failed codes are skipped silently, so the result can be
        // partial. Only the first country object of each response is read. The result is
        // registered, and it replaces eventFeedChannels even when empty.
        val out = mutableListOf<LiveChannel>()
        for (code in codes) {
            runCatching {
                request("GET", "/live/channels?group=${java.net.URLEncoder.encode(code, "UTF-8")}${livePinParam()}", null, auth = true)
                    .optJSONArray("countries")?.optJSONObject(0)?.let { out.addAll(parseLiveChannels(it)) }
            }
        }
        LiveCatalog.register(out)
        LiveCatalog.eventFeedChannels = out
        return out
    }

    // Canales asignados a mano a cada evento.
    fun loadEventFeedMap() {
        // Parses an event → channel-id map. Blank ids are dropped, and events left with no ids are
        // omitted. A failure of this request propagates. An empty map clears manualFeedChannels,
        // and the method returns without another request.
        val map = request("GET", "/event-feeds", null, auth = true).optJSONObject("map") ?: return
        val wanted = LinkedHashSet<String>()
        val byEvent = LinkedHashMap<String, List<String>>()
        val keys = map.keys()
        while (keys.hasNext()) {
            val eventId = keys.next()
            val ids = map.optJSONArray(eventId) ?: continue
            val list = (0 until ids.length()).mapNotNull { ids.optString(it).ifBlank { null } }
            if (list.isNotEmpty()) { byEvent[eventId] = list; wanted.addAll(list) }
        }
        if (byEvent.isEmpty()) { LiveCatalog.manualFeedChannels = emptyMap(); return }
        // Every wanted channel is resolved in one batched loadLiveIds call. Ids that it does not
        // return are silently dropped from each event's list, and each event's order is kept.
        val channels = loadLiveIds(wanted.toList()).associateBy { it.id }
        LiveCatalog.manualFeedChannels = byEvent.mapValues { (_, ids) -> ids.mapNotNull { channels[it] } }
    }

    // Canales de un grupo; actualiza su conteo y lo marca como cargado.
    fun loadLiveGroup(code: String): List<LiveChannel> {
        // Returns empty without touching LiveCatalog when the response has no country. Otherwise
        // the matching country gets its channels, a count equal to the number returned, and loaded
        // = true; its name changes only if the server sent a non-blank one.
        val data = request("GET", "/live/channels?group=${java.net.URLEncoder.encode(code, "UTF-8")}${livePinParam()}", null, auth = true)
        val co = data.optJSONArray("countries")?.optJSONObject(0) ?: return emptyList()
        val chs = parseLiveChannels(co)
        LiveCatalog.countries = LiveCatalog.countries.map {
            if (it.code == code) it.copy(name = co.optString("name").ifBlank { it.name }, channels = chs, count = chs.size, loaded = true)
            else it
        }
        LiveCatalog.register(chs)
        return chs
    }

    // Canales por IDs, en el orden recibido.
    fun loadLiveIds(ids: List<String>): List<LiveChannel> {
        // At most the first 300 ids are sent, joined by commas into one query parameter.
        if (ids.isEmpty()) return emptyList()
        val data = request("GET", "/live/channels?ids=${ids.take(300).joinToString(",")}${livePinParam()}", null, auth = true)
        val a = data.optJSONArray("countries") ?: return emptyList()
        val out = mutableListOf<LiveChannel>()
        for (i in 0 until a.length()) out.addAll(parseLiveChannels(a.getJSONObject(i)))
        // A channel keeps its known number from LiveCatalog.byId, or else from the flat list.
        // Unknown channels get a number from 800001 to 999999, made from the id's hash made
        // non-negative and taken modulo 199999. The same id always maps to the same number.
        val result = out.map { ch ->
            val num = LiveCatalog.byId[ch.id]?.num
                ?: LiveCatalog.flat.firstOrNull { it.id == ch.id }?.num
            if (num != null) ch.copy(num = num)
            else ch.copy(num = 800001 + (ch.id.hashCode() and 0x7fffffff) % 199999)
        }
        LiveCatalog.register(result)
        return result
    }

    fun loadLiveChannels(): List<LiveCountry> {
        // Here the pin is the first query parameter, so it starts with "?" rather than using
        // livePinParam.
        val data = request("GET", "/live/channels${if (store.adultPin.isNotBlank()) "?adultPin=${store.adultPin}" else ""}", null, auth = true)
        val countries = mutableListOf<LiveCountry>()
        val arr = data.optJSONArray("countries") ?: return countries
        for (i in 0 until arr.length()) {
            val co = arr.getJSONObject(i)
            val list = parseLiveChannels(co)
            countries.add(LiveCountry(
                code = co.optString("code"),
                name = co.optString("name"),
                channels = list,
            ))
        }
        // The full list replaces LiveCatalog.countries without the region filter that
        // loadLiveGroups applies. Every channel from every country is then registered.
        LiveCatalog.countries = countries
        val allLive = mutableListOf<LiveChannel>()
        countries.forEach { allLive.addAll(it.channels) }
        LiveCatalog.register(allLive)
        return countries
    }

    /**
     * Lowercase fragments matched as substrings of league names, so short keys such as "euro" or
     * "primera" match any league whose name contains them.
     */
    private val TOP_LEAGUE_KEYS = listOf(
        "la liga", "premier league", "liga mx", "champions league", "europa league",
        "serie a", "bundesliga", "ligue 1", "major league soccer", "primera",
        "copa libertadores", "eredivisie", "copa america", "world cup", "euro",
        "conference league", "super lig", "primeira liga", "brasileir", "copa del rey",
        "",
        // Otras ligas y torneos
        "league cup", "supercopa", "club world cup", "copa sudamericana", "international", "friendly", "qualification", "nations league", "concacaf", "liga nacional",
    )

    /**
     * Case-insensitive substring check. "English Premier League" returns true because of "premier
     * league".
     */
    fun isTopEventLeague(league: String): Boolean {
        val l = league.lowercase()
        return TOP_LEAGUE_KEYS.any { l.contains(it) }
    }

    /**
     * Collects football events for today and tomorrow from several public endpoints, with up to 18
     * sequential blocking requests in total. Each event is checked for timing and status. Every
     * kept event goes to LiveCatalog.eventPool, and the method returns only top-league events.
     */
    fun loadSportEvents(): List<SportEvent> {
        val client = mediaCloudClient()
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = fmt.format(java.util.Date())
        // Both dates are formatted in the device's default time zone. They are later compared as
        // text with the first 10 characters of each event's strTimestamp.
        val tomorrow = fmt.format(java.util.Date(System.currentTimeMillis() + 86_400_000L))

        val rawEvents = mutableListOf<JSONObject>()
        val seenIds = mutableSetOf<String>()

        // A non-2xx response, a network error or a body that is not valid JSON all give null, and
        // collect then does nothing.
        fun getJSON(url: String): JSONObject? = runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.isSuccessful) JSONObject(resp.body?.string() ?: "") else null
            }
        }.getOrNull()

        // With filterDate, only events dated today or tomorrow are kept. seenIds.add returns false
        // for an id already seen, so the first source to list an event wins, and events without an
        // id are dropped.
        fun collect(obj: JSONObject?, filterDate: Boolean) {
            val arr = obj?.optJSONArray("events") ?: return
            for (i in 0 until arr.length()) {
                val e = arr.getJSONObject(i)
                val ts = e.optString("strTimestamp")
                if (filterDate) {
                    val d = ts.take(10)
                    if (d != today && d != tomorrow) continue
                }
                val id = e.optString("idEvent")
                if (id.isNotBlank() && seenIds.add(id)) rawEvents.add(e)
            }
        }

        // Partidos de hoy/mañana por día
        collect(getJSON("https://www.thesportsdb.com/api/v1/json/123/eventsday.php?d=$today&s=Soccer"), false)
        // The day endpoints already pick the date, so their results skip the date filter.
        collect(getJSON("https://www.thesportsdb.com/api/v1/json/123/eventsday.php?d=$tomorrow&s=Soccer"), false)

        // Por liga: próximos partidos y últimos resultados, solo de hoy y mañana.
        for (leagueId in listOf("4335", "4328", "4350", "4480", "4818", "5280", "4346", "4406")) {
            // Two sequential requests per league for the next and past fixtures. Each response is
            // narrowed to today and tomorrow.
            collect(getJSON("https://www.thesportsdb.com/api/v1/json/123/eventsnextleague.php?id=$leagueId"), true)
            collect(getJSON("https://www.thesportsdb.com/api/v1/json/123/eventspastleague.php?id=$leagueId"), true)
        }

        val events = mutableListOf<SportEvent>()
        for (e in rawEvents) {
            val sportField = e.optString("strSport")
            // Events with no sport field are kept, and only ones naming another sport are skipped.
            if (sportField.isNotBlank() && sportField != "Soccer") continue

            val status = e.optString("strStatus")
            // Starts as finished when the status says so. The time check below can also mark the
            // event finished.
            var isFinished = status == "Match Finished" || status == ""

            val timestamp = e.optString("strTimestamp")
            val dateStr = timestamp.take(10)
            // Today and tomorrow get their own labels. Any other day shows its raw yyyy-MM-dd
            // date.
            val dateLabel = when (dateStr) {
                today -> ""
                tomorrow -> "Mañana"
                else -> timestamp.take(10)
            }
            var timeFull = ""
            var isPast = false
            var startTimeStamp = 0L
            var countdown = ""
            if (timestamp.isNotBlank()) {
                // If parsing fails, the defaults stay: ts 0, blank local time and countdown, not
                // past. The event is kept and sorts before any event with a parsed start.
                runCatching {
                    val cleanTs = timestamp.replace(" ", "").removeSuffix("") + ""
                    val inst = java.time.Instant.parse(cleanTs)
                    startTimeStamp = inst.toEpochMilli()
                    timeFull = java.text.SimpleDateFormat("", Locale.getDefault()).format(java.util.Date(inst.toEpochMilli()))

                    val nowSec = System.currentTimeMillis() / 1000L
                    val diff = inst.epochSecond - nowSec

                    // Started more than 5 h (18000 s) ago: dropped entirely further down.
                    if (diff < -18000L) {
                        isPast = true
                    }
                    // Empezó hace más de 2 h: se da por terminado
                    if (diff < -7200L) {
                        isFinished = true
                    }
                    // Any start time not in the future gives "EN VIVO". Otherwise the gap is split
                    // into whole hours and minutes: 5400 s gives h = 1 and m = 30.
                    countdown = if (diff <= 0L) {
                        "EN VIVO"
                    } else {
                        val h = diff / 3600L
                        val m = (diff - h * 3600L) / 60L
                        "" + h + "" + m + ""
                    }
                }
            }

            if (isPast) continue
            // A finished state replaces any countdown, including "EN VIVO", with "Final 2-1" when
            // both scores exist, or with plain "Final".
            if (isFinished) {
                val hs = e.optString("intHomeScore")
                val aw = e.optString("intAwayScore")
                countdown = if (hs.isNotBlank() && aw.isNotBlank()) "Final $hs-$aw" else "Final"
            }

            // The score field is formatted as "2 - 1" with spaces, separately from the countdown
            // text.
            events.add(
                SportEvent(
                    id = e.optString("idEvent"),
                    name = e.optString("strEvent"),
                    league = e.optString("strLeague"),
                    time = e.optString("strTime"),
                    badge = e.optString("strHomeTeamBadge").ifBlank { e.optString("strThumb") },
                    awayBadge = e.optString("strAwayTeamBadge"),
                    score = if (e.optString("intHomeScore").isNotBlank() && e.optString("intAwayScore").isNotBlank())
                        "${e.optString("intHomeScore")} - ${e.optString("intAwayScore")}" else "",
                    cdt = countdown,
                    home = e.optString("strHomeTeam"),
                    away = e.optString("strAwayTeam"),
                    round = e.optString("strRound"),
                    dayLabel = dateLabel,
                    leagueId = e.optString("idLeague"),
                    season = e.optString("strSeason"),
                    localTime = timeFull,
                    ts = startTimeStamp,
                )
            )
        }

        // The pool holds every kept event, including those from leagues that the return value
        // filters out.
        LiveCatalog.eventPool = events
        // Solo ligas destacadas, ordenadas por hora de inicio; como máximo las 24 primeras.
        return events.filter { isTopEventLeague(it.league) }
            .sortedBy { it.ts }
            .take(24)
    }

    /**
     * Reads a boolean from the response, which is false when missing. Only on true is the pin
     * saved, and from then on every live channel request carries it. A rejected pin leaves any
     * saved pin unchanged. Request errors propagate.
     */
    fun unlockAdult(pin: String): Boolean {
        val data = request("POST", "/live/adult-unlock", JSONObject().put("pin", pin))
        val ok = data.optBoolean("")
        if (ok) store.adultPin = pin
        return ok
    }

    /**
     * Fire-and-forget: any failure is swallowed.
     */
    fun reportLiveChannel(id: String) { runCatching { request("POST", "/live/report", JSONObject().put("", id)) } }

    // Guía (EPG) del proveedor, servida por el servidor propio; la lee ProviderEpg.
    internal fun loadProviderEpg(): JSONArray = requestArray("/live/epg")

    /**
     * Sends one JSON call. A given body is always sent. Without one, non-GET/HEAD methods send
     * "{}", since OkHttp refuses POST/PUT/PATCH without a body, and DELETE gets it too. The URL
     * and token are read from the store on each call, so a retry after restoreAccess uses the new
     * token.
     */
    private fun request(
        method: String,
        route: String,
        body: JSONObject?,
        auth: Boolean = true,
        retried: Boolean = false,
        http: OkHttpClient? = null,
    ): JSONObject {
        val effectiveClient = http ?: client
        val builder = Request.Builder()
            .url("${store.apiBase}/api/v1$route")
            .header("Cache-Control", "no-cache")
        if (auth) builder.header("Authorization", "Bearer ${store.accessToken}")
        if (body != null) {
            builder.method(method, body.toString().toRequestBody(jsonType))
        } else if (method != "GET" && method != "HEAD") {
            builder.method(method, "{}".toRequestBody(jsonType))
        } else {
            builder.method(method, null)
        }

        // use closes the response on every path, including the recursive retry and error().
        effectiveClient.newCall(builder.build()).execute().use { response ->
            val raw = response.body?.string()
            // An empty or non-JSON body becomes an empty object, so error responses still produce
            // a message.
            val data = runCatching { JSONObject(raw ?: "") }.getOrNull() ?: JSONObject()
            // Only one retry: the second call passes retried = true, so another 401 ends in
            // error(). Unauthenticated calls never enter this branch.
            if (response.code == 401 && auth && !retried) {
                restoreAccess()
                return request(method, route, body, auth = true, retried = true, http = effectiveClient)
            }
            if (!response.isSuccessful) {
                val message = data.optJSONObject("error")?.optString("message") ?: "Error ${response.code}"
                // error() throws IllegalStateException with the server's error message, or with
                // "Error <code>" when there is no error object. Network failures never reach here;
                // they leave execute() as IOException, which login relies on.
                error(message)
            }
            // The "data" object is unwrapped when present. Otherwise, including when "data" is an
            // array, the whole envelope is returned.
            return data.optJSONObject("data") ?: data
        }
    }

    /**
     * Always an authenticated GET on the general client, with the same single 401 retry as
     * request. A missing or non-array "data" gives an empty array on success.
     */
    private fun requestArray(route: String, retried: Boolean = false): JSONArray {
        val request = Request.Builder()
            .url("${store.apiBase}/api/v1$route")
            .header("Authorization", "Bearer ${store.accessToken}")
            .get()
        client.newCall(request.build()).execute().use { response ->
            val raw = response.body?.string()
            val data = runCatching { JSONObject(raw ?: "") }.getOrNull() ?: JSONObject()
            if (response.code == 401 && !retried) {
                restoreAccess()
                return requestArray(route, retried = true)
            }
            if (!response.isSuccessful) {
                val message = data.optJSONObject("error")?.optString("message") ?: "Error ${response.code}"
                error(message)
            }
            return data.optJSONArray("data") ?: JSONArray()
        }
    }

    /**
     * Synchronized on this instance, so parallel 401s renew one at a time. The refresh token is
     * tried first, and IOExceptions from it propagate. Any other refresh failure falls through to
     * signing in again with the stored name and password.
     */
    @Synchronized
    private fun restoreAccess() {
        try {
            val refreshToken = store.refreshToken
            if (refreshToken.isNotBlank()) {
                refreshSession()
                return
            }
        } catch (e: IOException) {
            // Error de red: se propaga tal cual.
            throw e
        } catch (ignored: Exception) {
        }
        // email here holds the username that login or redeem stored.
        val email = store.email
        val password = store.password
        val apiBase = store.apiBase.ifBlank { "https://api.cloud.example" }
        if (email.isBlank() || password.isBlank()) {
            error("La sesión expiró. Entra de nuevo.")
        }
        // login's non-network failures are turned into the session-expired message. Its network
        // errors propagate unchanged.
        try {
            login(apiBase, email, password)
        } catch (e: IOException) {
            throw e // Error de red: se propaga tal cual.
        } catch (ignored: Exception) {
            error("La sesión expiró. Entra de nuevo.")
        }
    }

    /**
     * Sends the refresh token without a bearer header, so a rejected refresh ends in error()
     * instead of calling restoreAccess again. Taking the same monitor again is fine because
     * Kotlin's synchronized is reentrant.
     */
    private fun refreshSession() {
        synchronized(this) {
            val refreshToken = store.refreshToken
            if (refreshToken.isBlank()) error("La sesión expiró. Entra de nuevo.")
            val data = request(
                "POST",
                "/auth/refresh",
                JSONObject().put("refreshToken", refreshToken),
                auth = false,
            )
            store.accessToken = data.getString("accessToken")
            val nextRefreshToken = data.optString("refreshToken")
            // The stored refresh token is only replaced when the server sends a non-blank,
            // non-"null" one. Otherwise the old one keeps being used.
            if (nextRefreshToken.isNotBlank() && nextRefreshToken != "null") {
                store.refreshToken = nextRefreshToken
            }
        }
    }
}


/**
 * Shared, process-wide table cache keyed by league id alone, so after one non-empty load the same
 * rows return whatever season is asked for. Empty results are never stored, so a failed load is
 * tried again next time.
 */
private val leagueTableCache = mutableMapOf<String, List<LeagueRow>>()

// Fallback a ESPN (sin key): ids de liga SportsDB → slug de ESPN
private val espnLeague = mapOf(
    "4328" to "eng.1", "4329" to "eng.2", "4335" to "esp.1", "4332" to "ita.1", "4331" to "ger.1", "4334" to "fra.1",
    "4337" to "ned.1", "4344" to "por.1", "4330" to "sco.1", "4395" to "sco.2", "4338" to "bel.1", "4339" to "tur.1",
    "4340" to "den.1", "4347" to "swe.1", "4358" to "nor.1", "4350" to "mex.1", "4346" to "usa.1", "4406" to "arg.1",
    "4497" to "col.1", "4480" to "uefa.champions", "4481" to "uefa.europa",
)

// Cliente JSON: IPv4-first, HTTP/1.1 y caché opcional en disco
private fun cloudClient(connectSeconds: Long, readSeconds: Long, cacheDir: File? = null): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(connectSeconds, TimeUnit.SECONDS)
        .readTimeout(readSeconds, TimeUnit.SECONDS)
        .writeTimeout(readSeconds, TimeUnit.SECONDS)
        .callTimeout(connectSeconds + readSeconds, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .dns(object : Dns {
            // Resolves with the system resolver and keeps only IPv4 addresses, returning all
            // addresses when there is no IPv4 one. A lookup failure propagates from Dns.SYSTEM.
            override fun lookup(hostname: String): List<InetAddress> {
                val all = Dns.SYSTEM.lookup(hostname)
                val v4 = all.filterIsInstance<Inet4Address>()
                return v4.ifEmpty { all }
            }
        })
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "REELPLAY-Android/1.0.8")
                    .header("Accept", "application/json")
                    .build(),
            )
        }
        .cache(cacheDir?.let { Cache(File(it, "http"), 64L * 1024 * 1024) })
        .build()

// Cliente p/ stream: solo conexión/escritura con timeout, SIN timeout de lectura → un corte momentáneo no tumba la peli.
// SIN caché, conexiones keep-alive REUTILIZADAS (pool ancho).
fun mediaCloudClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES)) // mantiene conexión viva → evita re-handshake
        .dns(object : Dns {
            // Each mediaCloudClient() call builds a new client with its own ConnectionPool, so
            // kept-alive connections are only reused within one returned instance. Name resolution
            // prefers IPv4 as in the JSON client.
            override fun lookup(hostname: String): List<InetAddress> {
                val all = Dns.SYSTEM.lookup(hostname)
                val v4 = all.filterIsInstance<Inet4Address>()
                return v4.ifEmpty { all }
            }
        })
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "REELPLAY-Android/1.1.3")
                    .header("Accept", "*/*")
                    .header("Accept-Encoding", "identity")
                    .build(),
            )
        }
        .cache(null)
        .build()

/**
 * Rounds partial days up: 25 h left gives 2, and one millisecond left gives 1. Null, an
 * unparseable date (read as 0) or a past date all give 0.
 */
fun remainingDays(endsAt: String?): Int {
    if (endsAt == null) return 0
    val end = isoMillis(endsAt)
    val now = System.currentTimeMillis()
    if (end <= now) return 0
    return ((end - now + 86_399_999L) / 86_400_000L).toInt()
}

/**
 * Null becomes blank text, which isoMillis reads as 0. The negative difference is then clamped to
 * 0.
 */
fun remainingMs(endsAt: String?): Long = (isoMillis(endsAt ?: "") - System.currentTimeMillis()).coerceAtLeast(0L)

/**
 * Empty unless between 0 and 24 h remain. The time is rounded up to the next whole minute. For
 * example, 5,400,000 ms becomes 5,459,999, which gives 1 h and 30 min; 30,000 ms gives "1 min";
 * 3,599,000 ms gives "1 h".
 */
fun remainingHoursLabel(endsAt: String?): String {
    val ms = remainingMs(endsAt)
    if (ms <= 0L || ms >= 86_400_000L) return ""
    val hours = (ms + 59_999L) / 3_600_000L
    val mins = ((ms + 59_999L) % 3_600_000L) / 60_000L
    return when {
        hours > 0 -> if (mins > 0) "$hours h $mins min" else "$hours h"
        else -> "$mins min"
    }
}

/**
 * The first matching rule wins: admin, then suspended account, then an active plan, then a
 * membership with status SUSPENDED, then no plan. For active plans the hour label is preferred
 * when under 24 h remain; otherwise daysLeft is used.
 */
fun remainingLabel(account: MemberAccount): String {
    if (account.isAdmin) return "Ilimitado"
    if (account.accountSuspended) return "Suspendida"
    return when {
        account.planActive -> {
            val d = account.daysLeft
            val hourLeft = remainingHoursLabel(account.endsAt)
            when {
                hourLeft.isNotEmpty() -> "Quedan $hourLeft"
                // Only reached when the hour label is empty, that is, 24 h or more remain, or
                // endsAt is missing or unparseable.
                d <= 0 -> "Vence hoy"
                d == 1 -> "1 día"
                else -> "$d días"
            }
        }
        account.membershipStatus == "SUSPENDED" -> "Cancelada"
        else -> "Sin plan"
    }
}

/**
 * Parses the first 19 characters as UTC, so fractional seconds and any zone suffix are ignored.
 * Blank text, "null" or any parse failure returns 0.
 */
fun isoMillis(iso: String): Long {
    if (iso.isBlank() || iso == "null") return 0L
    return runCatching {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        fmt.parse(iso.take(19))?.time ?: 0L
    }.getOrDefault(0L)
}

/**
 * Reads the first 10 characters as year-month-day and prints the day without its leading zero, the
 * Spanish month abbreviation and the year: day "05", month "03" gives "5 mar" followed by the
 * year. Text that does not split into three parts is returned cut to 10 characters.
 */
internal fun formatPlanDate(iso: String?): String {
    if (iso.isNullOrBlank() || iso == "null") return ""
    val parts = iso.take(10).split("-")
    if (parts.size != 3) return iso.take(10)
    val months = arrayOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
    val month = parts[1].toIntOrNull() ?: return iso.take(10)
    return "${parts[2].toInt()} ${months[month - 1]} ${parts[0]}"
}

/**
 * A null ANDROID_ID becomes empty text. login and redeem then send their fixed fingerprint
 * fallback instead.
 */
fun androidId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

/**
 * The group name becomes both the main genre and the only genres entry. The rating and duration
 * stay blank.
 */
fun XtItem.toDemo(series: Boolean, group: String) = DemoTitle(
    id = id,
    name = title,
    year = year?.toString().orEmpty(),
    kind = if (series) DemoTitle.Kind.SERIES else DemoTitle.Kind.MOVIE,
    genre = group,
    rating = "",
    synopsis = synopsis,
    tagline = "",
    duration = "",
    posterUrl = poster,
    genres = listOf(group),
)

/**
 * Returns cached rows when present, otherwise loads them over the network and blocks the calling
 * thread.
 */
internal fun loadLeagueTable(leagueId: String, season: String): List<LeagueRow> {
    leagueTableCache[leagueId]?.takeIf { it.isNotEmpty() }?.let { return it }
    val rows = loadLeagueTableNet(leagueId, season)
    if (rows.isNotEmpty()) leagueTableCache[leagueId] = rows
    return rows
}

// SportsDB lookuptable (key "123"); seasonParam es "&s=<temporada>" o vacío (temporada actual)
private fun fetchLeagueTable(leagueId: String, seasonParam: String): List<LeagueRow> = runCatching {
    // Any exception (network, JSON) gives an empty list. Each row reads SportsDB fields, and the
    // badge falls back to a second badge field.
    val response = mediaCloudClient().newCall(
        Request.Builder().url("https://www.thesportsdb.com/api/v1/json/123/lookuptable.php?l=$leagueId$seasonParam").build(),
    ).execute()
    if (!response.isSuccessful) return@runCatching emptyList()
    val body = response.body?.string().orEmpty()
    // A missing or null "table" gives no rows, so the caller moves on to its next fallback.
    val arr = JSONObject(body).optJSONArray("table") ?: JSONArray()
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        LeagueRow(
            rank = o.optInt("intRank"), team = o.optString("strTeam"), played = o.optInt("intPlayed"),
            points = o.optInt("intPoints"), form = o.optString("strForm"),
            wins = o.optInt("intWin"), ties = o.optInt("intDraw"), losses = o.optInt("intLoss"),
            gf = o.optInt("intGoalsFor"), gc = o.optInt("intGoalsAgainst"), dif = o.optInt("intGoalDifference"),
            logo = o.optString("strTeamBadge").ifBlank { o.optString("strBadge") },
        )
    }
}.getOrDefault(emptyList())

// Tabla de posiciones: SportsDB filtrada por temporada → si viene vacía, sin &s= (actual) → si tampoco, ESPN
internal fun loadLeagueTableNet(leagueId: String, season: String): List<LeagueRow> {
    // Order: the requested season, then the current season (only if a season was given), then
    // ESPN. When the season is blank the first call already asked for the current season, so it is
    // not repeated.
    val first = fetchLeagueTable(leagueId, if (season.isNotBlank()) "&s=$season" else "")
    if (first.isNotEmpty()) return first
    val second = if (season.isNotBlank()) fetchLeagueTable(leagueId, "") else first
    return second.ifEmpty { loadEspnTable(leagueId) }
}

/**
 * Only leagues listed in espnLeague are supported; others return empty. Each standings group under
 * "children" adds its rows, and the rank restarts at 1 in every group because it comes from the
 * position j + 1. Goals come from the pointsFor and pointsAgainst stats. The form stays blank.
 */
fun loadEspnTable(leagueId: String): List<LeagueRow> {
    val slug = espnLeague[leagueId] ?: return emptyList()
    return runCatching {
        val response = mediaCloudClient().newCall(
            Request.Builder().url("https://site.api.espn.com/apis/v2/sports/soccer/$slug/standings").build(),
        ).execute()
        if (!response.isSuccessful) return@runCatching emptyList<LeagueRow>()
        val body = response.body?.string().orEmpty()
        val children = JSONObject(body).optJSONArray("children") ?: return@runCatching emptyList()
        val rows = mutableListOf<LeagueRow>()
        for (i in 0 until children.length()) {
            val entries = children.getJSONObject(i).optJSONObject("standings")?.optJSONArray("entries") ?: continue
            for (j in 0 until entries.length()) {
                val e = entries.getJSONObject(j)
                val stats = e.optJSONArray("stats")
                val team = e.optJSONObject("team")
                val logos = team?.optJSONArray("logos")
                // Finds a stat by its name in this entry's stats. A missing stat, or a missing
                // stats array, counts as 0.
                fun stat(name: String): Int {
                    if (stats == null) return 0
                    for (k in 0 until stats.length()) {
                        val s = stats.getJSONObject(k)
                        if (s.optString("name") == name) return s.optInt("value")
                    }
                    return 0
                }
                rows += LeagueRow(
                    rank = j + 1, team = team?.optString("displayName").orEmpty(),
                    played = stat("gamesPlayed"), points = stat("points"), form = "",
                    wins = stat("wins"), ties = stat("ties"), losses = stat("losses"),
                    gf = stat("pointsFor"), gc = stat("pointsAgainst"), dif = stat("pointDifferential"),
                    logo = logos?.optJSONObject(0)?.optString("href").orEmpty(),
                )
            }
        }
        rows
    }.getOrDefault(emptyList())
}

// SportsDB con temporada fija, solo posición, equipo, partidos, puntos y forma
fun loadLeagueTableOld(leagueId: String, season: String): List<LeagueRow> {
    // Always sends the season parameter, with no fallback, and fills only rank, team, played,
    // points and form.
    val url = "https://www.thesportsdb.com/api/v1/json/123/lookuptable.php?l=$leagueId&s=$season"
    return runCatching {
        val response = mediaCloudClient().newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) return@runCatching emptyList<LeagueRow>()
        val body = response.body?.string().orEmpty()
        val arr = JSONObject(body).optJSONArray("table") ?: return@runCatching emptyList<LeagueRow>()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            LeagueRow(
                rank = o.optInt("intRank"), team = o.optString("strTeam"), played = o.optInt("intPlayed"),
                points = o.optInt("intPoints"), form = o.optString("strForm"),
            )
        }
    }.getOrDefault(emptyList())
}

// Canales de TV donde se emite un partido (ESPN scoreboard), cruzado por los nombres del evento
internal fun loadEspnBroadcast(leagueId: String, home: String, away: String): List<String> {
    // Matches an ESPN scoreboard event when every word longer than 3 characters of the home and
    // away names appears inside some competitor's display name. "FC Porto" contributes only
    // "porto". A name made only of short words adds no words and so matches every event.
    val slug = espnLeague[leagueId] ?: return emptyList()
    return runCatching {
        val response = mediaCloudClient().newCall(
            Request.Builder().url("https://site.api.espn.com/apis/site/v2/sports/soccer/$slug/scoreboard").build(),
        ).execute()
        if (!response.isSuccessful) return@runCatching emptyList<String>()
        val body = response.body?.string().orEmpty()
        val events = JSONObject(body).optJSONArray("events") ?: return@runCatching emptyList<String>()
        val hw = home.lowercase().split(" ").filter { it.length > 3 }
        val aw = away.lowercase().split(" ").filter { it.length > 3 }
        val out = mutableListOf<String>()
        for (i in 0 until events.length()) {
            val comp = events.getJSONObject(i).optJSONArray("competitions")?.optJSONObject(0) ?: continue
            val comps = comp.optJSONArray("competitors") ?: continue
            val names = (0 until comps.length()).map {
                comps.getJSONObject(it).optJSONObject("team")?.optString("displayName")?.lowercase().orEmpty()
            }
            // For each matching event, both the broadcast "names" entries and any non-blank media
            // short name are collected. Duplicates are kept.
            if (hw.all { w -> names.any { it.contains(w) } } && aw.all { w -> names.any { it.contains(w) } }) {
                val bc = comp.optJSONArray("broadcasts") ?: continue
                for (j in 0 until bc.length()) {
                    val b = bc.getJSONObject(j)
                    b.optJSONArray("names")?.let { n -> for (k in 0 until n.length()) out += n.getString(k) }
                    b.optJSONObject("media")?.optString("shortName")?.takeIf { it.isNotBlank() }?.let { out += it }
                }
            }
        }
        out
    }.getOrDefault(emptyList())
}
