// Stand-in for the Beltevia media server: sign-in (password, TOTP, e-mail and recovery codes, TOTP
// setup, expired passwords), tokens that expire and rotate, the own account and /api/info.
package de.beltevia.media.stub

import java.util.Base64
import kotlinx.serialization.json.JsonObject

private const val ISSUER = "Beltevia Media"
private val THEMES = setOf("rot", "gruen", "blau", "pink", "orange", "silber", "lila", "tuerkis")

private fun Store.loginOk(u: User): JsonObject {
    val (access, refresh) = issueTokens(u)
    u.lastActivity = isoNow()
    return obj(
        "status" to "ok", "access_token" to access, "refresh_token" to refresh,
        "token_type" to "bearer", "expires_in" to accessTokenSeconds,
    )
}

private fun Store.startTotpSetup(u: User): JsonObject {
    val secret = Totp.newSecret()
    val token = randomHex(16)
    setupTokens[token] = SetupRec(u.id, secret, now() + 15 * 60_000)
    val qr = Base64.getEncoder().encodeToString(Png.qrPlaceholder(Totp.uri(secret, u.email, ISSUER)))
    return obj(
        "status" to "totp_setup", "setup_token" to token, "secret" to secret,
        "provisioning_uri" to Totp.uri(secret, u.email, ISSUER), "qr_code_png_base64" to qr,
    )
}

/** Renders a mail template (current text or its default) with [values] and puts it into the outbox. */
fun Store.sendTemplate(key: String, to: User, values: Map<String, String>) {
    val tpl = mailTemplates.firstOrNull { it.key == key }
    val t = tpl?.current ?: tpl?.default ?: MailText(key, values.entries.joinToString("\n") { "${it.key}: ${it.value}" })
    val all = mapOf("user" to displayNameOf(to), "email" to to.email) + values
    val (subject, text) = renderMail(t, mailLayout, all)
    send("mail", to.email, subject, text)
}

internal fun registerAuthRoutes(r: Routes) {
    r.get("/api/info") { c ->
        val i = c.store.info
        obj("name" to i.name, "api_version" to i.apiVersion, "features" to i.features)
    }

    r.post("/api/auth/login", quiet = true) { c ->
        val st = c.store
        val b = c.body
        val u = st.userByEmail(b.str("email"))
        if (u == null || !Passwords.verify(b.str("password"), u.password)) throw ApiError(401, "E-Mail oder Passwort falsch.")
        if (!u.isActive) throw ApiError(403, "Dieses Konto ist gesperrt.")
        val deadline = st.parseIso(u.passwordChangeDeadline)
        if (u.passwordExpired || (deadline != null && deadline < st.now())) {
            val token = randomHex(16)
            st.changeTokens[token] = TokenRec(u.id, st.now() + 15 * 60_000)
            return@post obj("status" to "password_change_required", "change_token" to token)
        }
        val secret = u.totpSecret
        if (secret == null) return@post if (u.totpRequired) st.startTotpSetup(u) else st.loginOk(u)
        val code = b.strOrNull("code")?.trim().orEmpty()
        if (code.isEmpty()) return@post obj("status" to "totp_required", "methods" to listOf("totp", "email", "recovery"))
        when (b.strOrNull("method") ?: "totp") {
            "totp" -> {
                val step = Totp.verify(secret, code, st.now(), u.lastTotpStep) ?: throw ApiError(401, "Der Code stimmt nicht.")
                u.lastTotpStep = step
            }
            "email" -> {
                val rec = st.emailCodes[u.id]
                if (rec == null || rec.expires < st.now() || rec.code != code.filter { it.isDigit() })
                    throw ApiError(401, "Der E-Mail-Code stimmt nicht oder ist abgelaufen.")
                st.emailCodes.remove(u.id)
            }
            "recovery" -> {
                val n = RecoveryCodes.normalize(code)
                if (n !in u.recoveryCodes) throw ApiError(401, "Dieser Wiederherstellungscode ist ungültig.")
                u.recoveryCodes = u.recoveryCodes - n
            }
            else -> invalid("method", "Unbekannte Methode")
        }
        st.loginOk(u)
    }

    r.post("/api/auth/login/email-code", quiet = true) { c ->
        val st = c.store
        val u = st.userByEmail(c.body.str("email"))
        if (u == null || !Passwords.verify(c.body.str("password"), u.password)) throw ApiError(401, "E-Mail oder Passwort falsch.")
        if (!u.isActive) throw ApiError(403, "Dieses Konto ist gesperrt.")
        val code = "%06d".format(random.nextInt(1_000_000))
        st.emailCodes[u.id] = CodeRec(code, st.now() + 10 * 60_000)
        st.sendTemplate("login_code", u, mapOf("code" to code, "minutes" to "10"))
        obj("sent" to true)
    }

    r.post("/api/auth/totp-setup", quiet = true) { c ->
        val st = c.store
        val b = c.body
        val rec = st.setupTokens[b.str("setup_token")]
        if (rec == null || rec.expires < st.now()) throw ApiError(401, "Die Einrichtung ist abgelaufen. Bitte neu anmelden.")
        val u = st.userById(rec.userId)
        if (u == null || !u.email.equals(b.str("email").trim(), true) || !Passwords.verify(b.str("password"), u.password))
            throw ApiError(401, "E-Mail oder Passwort falsch.")
        val step = Totp.verify(rec.secret, b.str("code"), st.now()) ?: throw ApiError(400, "Der Code stimmt nicht. Bitte den aktuellen Code aus der App eingeben.")
        u.totpSecret = rec.secret
        u.lastTotpStep = step
        st.setupTokens.remove(b.str("setup_token"))
        obj("status" to "totp_required")
    }

    r.post("/api/auth/password-expired", quiet = true) { c ->
        val st = c.store
        val token = c.body.str("change_token")
        val rec = st.changeTokens[token]
        if (rec == null || rec.expires < st.now()) throw ApiError(401, "Die Zeit zum Ändern ist abgelaufen. Bitte neu anmelden.")
        val u = st.userById(rec.userId) ?: throw ApiError(401, "Konto nicht gefunden.")
        val pw = c.body.str("new_password")
        Passwords.problem(pw)?.let { badRequest(it) }
        if (Passwords.verify(pw, u.password)) badRequest("Das neue Passwort muss sich vom alten unterscheiden.")
        u.password = Passwords.hash(pw)
        u.passwordExpired = false
        u.passwordChangeDeadline = null
        st.changeTokens.remove(token)
        obj("ok" to true)
    }

    r.post("/api/auth/password-reset/request", quiet = true) { c ->
        val st = c.store
        val u = st.userByEmail(c.body.str("email"))
        if (u != null && u.isActive) {
            val token = randomHex(20)
            st.resetTokens[token] = TokenRec(u.id, st.now() + 60 * 60_000)
            val host = c.header("Host") ?: "127.0.0.1"
            st.sendTemplate("password_reset", u, mapOf("link" to "http://$host/passwort-zuruecksetzen?token=$token"))
        }
        // Same answer whether or not the address is known.
        obj("ok" to true)
    }

    r.post("/api/auth/refresh", quiet = true) { c ->
        val st = c.store
        val old = c.body.str("refresh_token")
        val rec = st.refreshTokens[old]
        if (rec == null || rec.revoked || rec.expires < st.now()) throw ApiError(401, "Sitzung abgelaufen. Bitte neu anmelden.")
        val u = st.userById(rec.userId)
        if (u == null || !u.isActive) throw ApiError(401, "Dieses Konto ist gesperrt.")
        rec.revoked = true
        val (access, refresh) = st.issueTokens(u)
        obj("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer", "expires_in" to st.accessTokenSeconds)
    }

    r.post("/api/auth/logout", quiet = true) { c ->
        c.store.refreshTokens[c.body.str("refresh_token")]?.revoked = true
        obj("ok" to true)
    }

    r.post("/api/auth/switch/check", quiet = true) { c ->
        val st = c.store
        val b = c.body
        val rec = st.refreshTokens[b.str("refresh_token")]
        val target = st.userById(b.str("user_id"))
        if (rec == null || rec.revoked || rec.expires < st.now() || rec.userId != target?.id)
            throw ApiError(403, "Die gespeicherte Anmeldung ist abgelaufen. Bitte neu anmelden.")
        if (!target.isActive) throw ApiError(403, "Dieses Konto ist gesperrt.")
        val pin = target.switchPin
        if (pin != null && b.strOrNull("pin") != pin) throw ApiError(403, "Die PIN stimmt nicht.")
        obj("ok" to true)
    }

    r.post("/api/auth/password", quiet = true) { c ->
        val st = c.store
        val u = c.requireUser()
        val b = c.body
        if (!Passwords.verify(b.str("current_password"), u.password)) badRequest("Das aktuelle Passwort stimmt nicht.")
        u.totpSecret?.let { secret ->
            val step = Totp.verify(secret, b.str("code"), st.now(), u.lastTotpStep) ?: badRequest("Der Code stimmt nicht.")
            u.lastTotpStep = step
        }
        val pw = b.str("new_password")
        Passwords.problem(pw)?.let { badRequest(it) }
        if (Passwords.verify(pw, u.password)) badRequest("Das neue Passwort muss sich vom alten unterscheiden.")
        u.password = Passwords.hash(pw)
        u.passwordChangeDeadline = null
        st.revokeAll(u.id)
        obj("ok" to true)
    }

    r.get("/api/auth/recovery-codes") { c ->
        val u = c.requireUser()
        obj("remaining" to u.recoveryCodes.size, "created" to u.recoveryCreated)
    }

    r.post("/api/auth/recovery-codes", quiet = true) { c ->
        val st = c.store
        val u = c.requireUser()
        val secret = u.totpSecret ?: badRequest("Für dein Konto ist keine Zwei-Faktor-Anmeldung eingerichtet.")
        val step = Totp.verify(secret, c.body.str("code"), st.now(), u.lastTotpStep) ?: badRequest("Der Code stimmt nicht.")
        u.lastTotpStep = step
        val codes = RecoveryCodes.create()
        u.recoveryCodes = codes.map { RecoveryCodes.normalize(it) }
        u.recoveryCreated = st.now() / 1000
        obj("codes" to codes)
    }

    r.get("/api/auth/me") { c -> c.store.meJson(c.requireUser()) }

    r.put("/api/auth/me/preferences") { c ->
        val st = c.store
        val u = c.requireUser()
        val b = c.body
        b.boolOrNull("random_skip_watched")?.let { u.randomSkipWatched = it }
        b.boolOrNull("skip_intro_auto")?.let { u.skipIntroAuto = it }
        b.strList("library_order")?.let { order ->
            val known = st.visibleLibraries(u).map { it.id }.toSet()
            order.firstOrNull { it !in known }?.let { invalid("library_order", "Unbekannte Bibliothek $it") }
            u.libraryOrder = order.distinct().ifEmpty { null }
        }
        b.strOrNull("theme")?.let { t ->
            if (t !in THEMES) invalid("theme", "Unbekanntes Farbdesign $t")
            u.theme = t
        }
        st.meJson(u)
    }

    r.put("/api/auth/me/switch-pin") { c ->
        val u = c.requireUser()
        val pin = c.body.strOrNull("pin")
        if (pin != null && !Regex("\\d{4}").matches(pin)) invalid("pin", "Die PIN hat genau 4 Ziffern.")
        u.switchPin = pin
        obj("ok" to true, "has_switch_pin" to (pin != null))
    }
}
