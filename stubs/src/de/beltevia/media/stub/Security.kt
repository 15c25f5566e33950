// Stand-in for the Beltevia media server: its security pieces — TOTP codes (RFC 6238), Base32,
// password hashes, random tokens and recovery codes.
package de.beltevia.media.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

val random = SecureRandom()

fun randomHex(bytes: Int): String {
    val b = ByteArray(bytes); random.nextBytes(b)
    return b.joinToString("") { "%02x".format(it) }
}

fun sha256Hex(b: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/** RFC 4648 Base32 without padding, as authenticator apps expect. */
object Base32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun encode(data: ByteArray): String {
        val sb = StringBuilder()
        var buffer = 0; var bits = 0
        for (b in data) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff); bits += 8
            while (bits >= 5) { sb.append(ALPHABET[(buffer shr (bits - 5)) and 31]); bits -= 5 }
        }
        if (bits > 0) sb.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return sb.toString()
    }

    fun decode(s: String): ByteArray {
        val clean = s.uppercase().filter { it != '=' && !it.isWhitespace() && it != '-' }
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0; var bits = 0
        for (c in clean) {
            val v = ALPHABET.indexOf(c)
            require(v >= 0) { "kein Base32-Zeichen: $c" }
            buffer = (buffer shl 5) or v; bits += 5
            if (bits >= 8) { out.write((buffer shr (bits - 8)) and 0xff); bits -= 8 }
        }
        return out.toByteArray()
    }
}

/** Time-based one-time passwords: HMAC-SHA1, 30 s steps, 6 digits. */
object Totp {
    const val STEP_SECONDS = 30L

    fun newSecret(): String { val b = ByteArray(20); random.nextBytes(b); return Base32.encode(b) }

    fun step(millis: Long): Long = Math.floorDiv(millis / 1000, STEP_SECONDS)

    fun codeAt(secret: String, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(Base32.decode(secret), "HmacSHA1"))
        val msg = ByteArray(8) { i -> (step shr (8 * (7 - i))).toByte() }
        val h = mac.doFinal(msg)
        val o = h[h.size - 1].toInt() and 0x0f
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(bin % 1_000_000)
    }

    fun code(secret: String, millis: Long): String = codeAt(secret, step(millis))

    /** The step the code belongs to (now ± 1 step), or null. Steps up to [notAfter] are spent. */
    fun verify(secret: String, code: String, millis: Long, notAfter: Long = -1): Long? {
        val c = code.filter { it.isDigit() }
        if (c.length != 6) return null
        val now = step(millis)
        return (now - 1..now + 1).firstOrNull { it > notAfter && codeAt(secret, it) == c }
    }

    fun uri(secret: String, email: String, issuer: String): String {
        fun enc(s: String) = java.net.URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
        return "otpauth://totp/${enc(issuer)}:${enc(email)}?secret=$secret&issuer=${enc(issuer)}&algorithm=SHA1&digits=6&period=30"
    }
}

/** Salted PBKDF2 password hashes ("pbkdf2$salt$hash"). */
object Passwords {
    private const val ITERATIONS = 10_000

    fun hash(password: String): String {
        val salt = ByteArray(16); random.nextBytes(salt)
        return "pbkdf2$" + b64(salt) + "$" + b64(derive(password, salt))
    }

    fun isHash(s: String) = s.startsWith("pbkdf2$")

    fun verify(password: String, stored: String): Boolean {
        val parts = stored.split('$')
        if (parts.size != 3) return false
        val salt = Base64.getDecoder().decode(parts[1])
        return MessageDigest.isEqual(derive(password, salt), Base64.getDecoder().decode(parts[2]))
    }

    /** The rule the app shows: 8 characters with an upper-case letter, a digit and a special character. */
    fun problem(password: String): String? = when {
        password.length < 8 -> "Das Passwort braucht mindestens 8 Zeichen."
        password.none { it.isUpperCase() } -> "Das Passwort braucht einen Großbuchstaben."
        password.none { it.isDigit() } -> "Das Passwort braucht eine Ziffer."
        password.all { it.isLetterOrDigit() } -> "Das Passwort braucht ein Sonderzeichen."
        else -> null
    }

    private fun derive(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).encoded

    private fun b64(b: ByteArray) = Base64.getEncoder().withoutPadding().encodeToString(b)
}

/** Recovery codes look like ABCD-EFGH-JKLM (12 letters and digits without look-alikes). */
object RecoveryCodes {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun create(n: Int = 10): List<String> = List(n) {
        (0 until 12).map { ALPHABET[random.nextInt(ALPHABET.length)] }.chunked(4).joinToString("-") { it.joinToString("") }
    }

    fun normalize(code: String) = code.uppercase().filter { it.isLetterOrDigit() }
}
