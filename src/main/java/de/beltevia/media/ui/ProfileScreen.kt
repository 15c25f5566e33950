package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.DeviceKind
import de.beltevia.media.Screen
import de.beltevia.media.appVersionCode
import de.beltevia.media.appVersionName
import de.beltevia.media.deviceCaps
import de.beltevia.media.platformName
import de.beltevia.media.textMuted
import de.beltevia.media.updateManifest
import de.beltevia.media.api.AppRelease
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import de.beltevia.media.api.PreferencesIn
import kotlinx.coroutines.launch

/** Button-Inhalt: „Admin-Bereich“. */
private val profileAdminArea: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Admin-Bereich") }

/** Outlined-Button-Inhalt: Vorschläge. */
private val profileSuggestions: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("💡 Vorschläge – Ideen für Beltevia Media und die Apps") }

/** „Nach Updates suchen“ */
private val profileCheckUpdates: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Nach Updates suchen") }

/** „Versionsgeschichte“ */
private val profileVersionHistory: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Versionsgeschichte") }

/** Hochpfeil. */
private val profileUpArrow: @androidx.compose.runtime.Composable () -> Unit = { Text("▲") }

/** Pfeil runter. */
private val profileDownArrow: @androidx.compose.runtime.Composable () -> Unit = { Text("▼") }

/** „Zurücksetzen (nach Name)“ */
private val profileResetByName: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Zurücksetzen (nach Name)") }

@Composable
fun ProfileScreen(onLoggedOut: () -> Unit) {
    val state = LocalApp.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()

    // Direktwiedergabe-Schalter
    var directPlay by remember { mutableStateOf(state.directPlay) }
    // Device capabilities are read once and reused on every recomposition of this screen.
    val caps = remember { deviceCaps() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(layout.sidePadding)
            .widthIn(max = 700.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ── Identitaet (bleibt immer sichtbar) ─────────────────────
        Text("Profil", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            state.me?.email ?: "",
            style = MaterialTheme.typography.titleMedium,
        )

        val deadline = state.me?.passwordChangeDeadline
        if (deadline != null) {
            Text(
                "Bitte ändere dein Passwort bis ${deadline.take(10)} " +
                    "(Profil → Sicherheit).",
                color = MaterialTheme.colorScheme.error,
            )
        }

        if (state.me?.isAdmin == true) {
            Button(
                onClick = { state.nav.push(Screen.AdminHome) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("🛠 Admin-Bereich") }
        }

        NOutlinedButton(
            onClick = { state.nav.push(Screen.Suggestions) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("💡 Vorschläge") }

        // ── Bereichs-Navigation ────────────────────────────────────
        var section by rememberSaveable { mutableStateOf("konto") }
        val sections = listOf(
            "konto" to "Konto",
            "passwort" to "Sicherheit",
            "darstellung" to "Darstellung",
            "wiedergabe" to "Wiedergabe",
            "bibliotheken" to "Bibliotheken",
            "app" to "App",
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            sections.forEach { (id, label) ->
                FilterChip(selected = section == id, onClick = { section = id }, label = { Text(label) })
            }
        }
        HorizontalDivider()

        if (section == "konto") {
            DisplayNameEditor(compact = false)

            HorizontalDivider()

            AccountSwitchSection(onLoggedOut = onLoggedOut)
        }

        // ── Sicherheit ─────────────────────────────────────────────
        if (section == "passwort") {
            ChangePasswordSection(onLogout = onLoggedOut)

            HorizontalDivider()

            RecoveryCodesSection()
        }

        // ── Darstellung ────────────────────────────────────────────
        if (section == "darstellung") {
            ThemeSection()
        }

        // ── Wiedergabe ─────────────────────────────────────────────
        if (section == "wiedergabe") {
        Text("Wiedergabe", fontWeight = FontWeight.Bold)

        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Direkt abspielen, wenn möglich")
                Text(
                    "Das Gerät spielt Dateien selbst ab, statt sie vom Server " +
                        "umwandeln zu lassen (besseres Bild, weniger Last). Bei " +
                        "Problemen ausschalten.",
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = directPlay,
                onCheckedChange = {
                    directPlay = it
                    state.directPlay = it
                },
            )
        }

        // Erkannte Faehigkeiten des Geraets (Info fuer den Nutzer)
        Text(
            "Kann direkt: Bild " + caps.videoCodecs.sorted().joinToString(", ") +
                (if (caps.tenBit) " (auch 10 Bit)" else "") + "; Ton " +
                caps.audioCodecs.sorted().joinToString(", "),
            color = textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Qualität: " + (if (state.qualityPref == "auto") "Auto" else state.qualityPref) +
                " · Untertitel: " + when {
                    state.subtitlePref == "off" -> "aus"
                    // A preference of the form "lang:<code>" is shown as the language name for
                    // <code>.
                    state.subtitlePref.startsWith("lang:") ->
                        languageName(state.subtitlePref.removePrefix("lang:"))
                    else -> "automatisch (erzwungene)"
                } + " – im Player änderbar, wird gemerkt.",
            color = textMuted,
            style = MaterialTheme.typography.bodySmall,
        )

        HorizontalDivider()
        Text("🎲 Zufallswiedergabe", fontWeight = FontWeight.Bold)
        // Without a loaded profile this defaults to on, while the intro setting below defaults to
        // off.
        val randomSkipWatchedState = remember { mutableStateOf(state.me?.randomSkipWatched ?: true) }
        var randomSkipWatched by randomSkipWatchedState
        val randomErrorState = remember { mutableStateOf<String?>(null) }
        var randomError by randomErrorState
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Gesehenes überspringen")
                Text(
                    "Zufallsfilme nur aus Filmen, die du noch nicht gesehen " +
                        "hast. Beim Start lässt sich das jedes Mal umschalten.",
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = randomSkipWatched,
                onCheckedChange = { v ->
                    randomSkipWatched = v
                    randomError = null
                    scope.launch { savePreference(state, v, randomSkipWatchedState, randomErrorState) }
                },
            )
        }
        randomError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        HorizontalDivider()
        Text("⏭ Intro & Abspann", fontWeight = FontWeight.Bold)
        val skipIntroAutoState = remember { mutableStateOf(state.me?.skipIntroAuto ?: false) }
        var skipIntroAuto by skipIntroAutoState
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Intros automatisch überspringen")
                Text(
                    "Sonst zeigt der Player während des Intros „Intro überspringen“. " +
                        "Ab dem Abspann kommt „Nächste Folge“.",
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = skipIntroAuto,
                onCheckedChange = { v ->
                    skipIntroAuto = v
                    randomError = null
                    scope.launch { savePreferences(state, v, skipIntroAutoState, randomErrorState) }
                },
            )
        }
        }

        // ── Bibliotheken (Profil → Bibliotheken) ───────────────────
        if (section == "bibliotheken") {
            LibraryOrderSection()
        }

        // ── App (Version, Info, Suche nach Updates) ────────────────
        if (section == "app") {
        Text("Über die App", fontWeight = FontWeight.Bold)
        // The when has no else branch, so every new DeviceKind needs a label here before this
        // compiles.
        val kind = when (layout.kind) {
            DeviceKind.PHONE -> "Smartphone"
            DeviceKind.TABLET -> "Tablet"
            DeviceKind.DESKTOP -> "Computer"
        }
        Text(
            "Beltevia Media $appVersionName (Build $appVersionCode) · " +
                "$platformName · erkannt als $kind",
            color = textMuted,
        )
        Text(
            "Server: ${state.api.baseUrl}",
            color = textMuted,
        )

        val releaseState = remember { mutableStateOf<AppRelease?>(null) }
        var release by releaseState
        val updateMsgState = remember { mutableStateOf<String?>(null) }
        val updateMsg by updateMsgState
        // The dialog stays open while release is set. Both closing actions clear it.
        release?.let { rel ->
            UpdateDialog(update = rel, onDismiss = { release = null }, onLater = { release = null })
        }

        // Without an update manifest there is no in-app update check, only this hint.
        if (updateManifest == null) {
            Text(
                "Updates kommen über den Microsoft Store.",
                color = textMuted,
            )
        } else {
            NOutlinedButton(onClick = {
                scope.launch {
                    checkForUpdate(
                        state,
                        updateText = updateMsgState,
                        found = releaseState,
                    )
                }
            }) { Text("Nach Updates suchen") }
        }
        updateMsg?.let {
            Text(it, color = textMuted)
        }

        NOutlinedButton(onClick = { state.nav.push(Screen.Changelog) }) {
            Text("Changelog")
        }
        }
    }
}

@Composable
private fun LibraryOrderSection() {
    val state = LocalApp.current
    val scope = rememberCoroutineScope()
    var libs by remember { mutableStateOf(state.libraries) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Beim Oeffnen frisch laden.
    LaunchedEffect(Unit) {
        // Load failures are ignored. The list then keeps showing the cached state.libraries.
        runCatching { state.api.get<List<Library>>("/api/libraries") }
            .onSuccess { fresh ->
                libs = fresh
                state.libraries = fresh
            }
    }

    Text("📚 Bibliotheken", fontWeight = FontWeight.Bold)
    Text(
        "Reihenfolge in der Leiste und auf „Für dich“. „Für dich“ steht immer oben.",
        color = textMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    // Each row's arrows capture the list and the index as rendered. move checks busy and the
    // bounds again when tapped.
    libs.forEachIndexed { i, lib ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(lib.name)
                Text(
                    if (lib.mediaType == "series") "Serien" else "Filme",
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(
                onClick = { move(state, libs, busy, i, i - 1, scope, { libs = it }, { busy = it }, { err = it }) },
                enabled = !busy && i > 0,
            ) { Text("↑") }
            IconButton(
                onClick = { move(state, libs, busy, i, i + 1, scope, { libs = it }, { busy = it }, { err = it }) },
                enabled = !busy && i < libs.size - 1,
            ) { Text("↓") }
        }
    }
    NOutlinedButton(
        onClick = {
            save(scope, state, emptyList(), null, { libs = it }, { busy = it }, { err = it })
        },
        enabled = !busy && !state.me?.libraryOrder.isNullOrEmpty(),
    ) { Text("Reihenfolge zurücksetzen") }
    err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

private fun move(
    state: AppState,
    libs: List<Library>,
    busy: Boolean,
    from: Int,
    to: Int,
    scope: kotlinx.coroutines.CoroutineScope,
    setLibs: (List<Library>) -> Unit,
    setBusy: (Boolean) -> Unit,
    setErr: (String?) -> Unit,
) {
    // A step past either end is ignored here. The buttons are also disabled in that case, but this
    // makes the function hold on its own, for example with i - 1 = -1 on the first row.
    if (busy || to !in libs.indices) return
    // Moving one step swaps neighbours. For [A, B, C] with from 2 and to 1, removing C gives [A,
    // B], and inserting at 1 gives [A, C, B]. With from 0 and to 1, removing A gives [B, C], and
    // inserting at 1 gives [B, A, C].
    val next = libs.toMutableList().also { it.add(to, it.removeAt(from)) }
    save(scope, state, next.map { it.id }, next, setLibs, setBusy, setErr)
}

private fun save(
    scope: kotlinx.coroutines.CoroutineScope,
    state: AppState,
    order: List<String>,
    libs: List<Library>?,
    setLibs: (List<Library>) -> Unit,
    setBusy: (Boolean) -> Unit,
    setErr: (String?) -> Unit,
) {
    // The new order appears at once, before the server replies. The busy flag blocks further moves
    // until the request ends.
    setBusy(true); setErr(null)
    // A reset passes null, so the list keeps its order until the fresh library list arrives.
    if (libs != null) setLibs(libs)
    scope.launch {
        try {
            // An empty order is what the reset button sends.
            val me: Me = state.api.put("/api/auth/me/preferences", PreferencesIn(libraryOrder = order))
            state.me = me
            // Bibliotheken frisch holen und Neuaufbau anstossen.
            val fresh = state.api.get<List<Library>>("/api/libraries")
            setLibs(fresh)
            state.libraries = fresh
            state.refreshTick++
        } catch (e: Exception) {
            // Exceptions without a message fall back to a generic text, so an error is always
            // visible.
            setErr(e.message ?: "Konnte nicht gespeichert werden.")
        } finally {
            // This runs on success and on failure, so the arrows and the reset button always come
            // back enabled.
            setBusy(false)
        }
    }
}
