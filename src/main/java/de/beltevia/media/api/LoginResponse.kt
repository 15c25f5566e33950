package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Antwort der Anmeldung; status steuert den Ablauf (ok, totp_required, totp_setup, password_change_required).
 */
@Serializable
data class LoginResponse(
    val status: String,
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("change_token") val changeToken: String? = null,
    @SerialName("setup_token") val setupToken: String? = null,
    @SerialName("qr_code_png_base64") val qrCodePngBase64: String? = null,
    @SerialName("provisioning_uri") val provisioningUri: String? = null,
    val secret: String? = null,
)
