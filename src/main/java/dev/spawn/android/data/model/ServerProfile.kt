package dev.spawn.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerProfile(
    @SerialName("") val id: String,
    val name: String,
    val baseUrl: String,
    val token: String = "",
) {
    fun normalizedBaseUrl(): String = normalizeBaseUrl(baseUrl)

    /** One of the built-in default hosts (see AppSettings) that no one has given a token yet. */
    val looksLikePlaceholder: Boolean
        get() = token.isBlank() && normalizedBaseUrl() in setOf(
            AppSettings.DEFAULT_ADB_REVERSE_PROFILE.baseUrl,
            AppSettings.DEFAULT_EMULATOR_PROFILE.baseUrl,
        )

    companion object {
        private val BARE_FQDN_REGEX = Regex("^([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}(:\\d+)?(/.*)?$")

        /**
         * Turns user input into a base URL with a scheme.
         *   - explicit `http://`/`https://` is kept as-is;
         *   - input matching [BARE_FQDN_REGEX] gets https://, unless it names a port
         *     other than 443, in which case it gets http://;
         *   - any other input without `://` gets http://.
         */
        fun normalizeBaseUrl(raw: String): String {
            val trimmed = raw.trim().trimEnd('/')
            if (trimmed.isEmpty()) return ""
            if (
                trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true)
            ) {
                return trimmed
            }
            if (!trimmed.contains("://") && BARE_FQDN_REGEX.matches(trimmed)) {
                val authority = trimmed.substringBefore('/')
                val explicitPort = authority.substringAfter(':', "").toIntOrNull()
                val scheme = if (explicitPort != null && explicitPort != 443) "http" else "https"
                return "$scheme://$trimmed".trimEnd('/')
            }
            if (!trimmed.contains("://")) {
                return "http://$trimmed".trimEnd('/')
            }
            return trimmed
        }
    }
}
