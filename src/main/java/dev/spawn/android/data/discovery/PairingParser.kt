package dev.spawn.android.data.discovery

import dev.spawn.android.data.model.MasterCodec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.URI

/**
 * Parses QR / typed pairing payloads into a normalized [PairingPayload]. Accepts:
 *
 * 1. **`spawn://connect?url=<url>&token=<bearer>&name=<label>`** — structured QR.
 * 2. **Plain JSON** — `{"url":"…","token":"…","name":"…"}`.
 * 3. **Plain URL with query / fragment** — `https://host:port/path?token=…&name=…`.
 * 4. **Bare `host:port`** (defaults to `http://` unless the port is `443`) or a bare FQDN-like host
 *    (defaults to `https://`).
 *
 * Returns `null` when the input is empty or cannot be turned into a valid payload.
 */
object PairingParser {
    /**
     * Lenient parsing and ignored unknown keys let hand-typed or extended JSON objects still yield
     * url, token and name.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val IPV4_PORT_PREFIX = Regex("^\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?(/.*)?$")
    /**
     * A port is required here, and group 2 is that port. For example, box.lan:443 becomes https
     * and box.lan:8080 becomes http.
     */
    private val HOST_PORT_PREFIX = Regex("^([A-Za-z0-9.-]+):(\\d{1,5})(/.*)?$")
    /**
     * Needs at least one dotted label and an alphabetic suffix of two or more letters, so
     * spawn.example.org matches and localhost does not.
     */
    private val BARE_FQDN_PREFIX = Regex("^([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}(/.*)?$")

    fun parse(rawInput: String?): PairingPayload? {
        if (rawInput == null) return null
        val input = rawInput.trim()
        if (input.isEmpty()) return null

        // 1. JSON object
        if (input.startsWith("{") && input.endsWith("}")) {
            // Input shaped like JSON that fails to parse, or is not an object, returns null rather
            // than falling through to the URL branches.
            val obj = runCatching { json.parseToJsonElement(input) as? JsonObject }.getOrNull() ?: return null
            val url = str(obj, "url") ?: str(obj, "baseUrl") ?: str(obj, "base_url") ?: return null
            val token = str(obj, "token").orEmpty().trim()
            val name = str(obj, "name").orEmpty().trim()
            return validateAndBuild(url, token, name)
        }

        // 2. spawn://connect?… or bare spawn://host/path
        if (input.startsWith("spawn://", ignoreCase = true)) {
            val uri = runCatching { URI(input) }.getOrNull() ?: return null
            val q = parseQueryParams(uri.rawQuery)
            val frag = parseQueryParams(uri.rawFragment)
            // Query parameters take precedence over fragment parameters.
            val params = frag + q
            val host = (uri.host ?: "")
            val token = (params["token"] ?: params["bearer"] ?: "").trim()
            val name = (params["name"] ?: params["label"] ?: "").trim()
            val urlParam = params["url"] ?: params["baseUrl"] ?: params["base_url"]
            if (!urlParam.isNullOrBlank()) {
                return validateAndBuild(urlParam, token, name)
            }
            // spawn://connect or spawn://pair without `url=` carries no target.
            if (host.equals("connect", ignoreCase = true) || host.equals("pair", ignoreCase = true)) {
                return null
            }
            if (host.isBlank()) return null
            val tls = params["tls"]
            val scheme = if (tls == "1" || tls?.equals("true", ignoreCase = true) == true || uri.port == 443) "https" else "http"
            var h = host
            // Wraps an unbracketed host that contains a colon in brackets, so the rebuilt
            // authority keeps host and port apart.
            if (h.contains(":") && !h.startsWith("[")) h = "[$h]"
            // URI reports -1 when there is no port, which leaves the authority bare.
            val portPart = if (uri.port > 0) ":${uri.port}" else ""
            // A path of / or blank is dropped. The query and fragment are never copied, so token
            // and name stay out of baseUrl.
            val path = uri.rawPath?.let { p -> if (p.isNotBlank() && p != "/") p else "" } ?: ""
            val rebuilt = "$scheme://$h$portPart$path"
            return validateAndBuild(rebuilt, token, name)
        }

        // 3. http(s) URL
        if (input.startsWith("http://", ignoreCase = true) || input.startsWith("https://", ignoreCase = true)) {
            return parseHttpUrlString(input)
        }

        // 4. host:port
        HOST_PORT_PREFIX.matchEntire(input)?.let { match ->
            val port = match.groupValues[2].toIntOrNull()
            val scheme = if (port == 443) "https" else "http"
            val withScheme = "$scheme://$input"
            return parseHttpUrlString(withScheme)
        }
        if (IPV4_PORT_PREFIX.matches(input)) {
            return parseHttpUrlString("http://$input")
        }
        // 5. Bare hostname (full FQDN-like) — assume https
        if (BARE_FQDN_PREFIX.matches(input)) {
            return parseHttpUrlString("https://$input")
        }

        return null
    }

    /**
     * Builds `spawn://connect?url=<base>&token=<tok>&name=<label>`; empty token and name are omitted.
     */
    fun buildPairingUri(baseUrl: String, token: String = "", name: String = ""): String {
        val parts = mutableListOf<String>()
        // Trailing slashes are trimmed so that parsing the result gives the same base.
        parts += "url=" + urlEncode(baseUrl.trim().trimEnd('/'))
        if (token.trim().isNotEmpty()) parts += "token=" + urlEncode(token.trim())
        if (name.trim().isNotEmpty()) parts += "name=" + urlEncode(name.trim())
        return "spawn://connect?" + parts.joinToString("&")
    }

    private fun parseHttpUrlString(raw: String): PairingPayload? {
        // URI is used only to read the fragment. If it fails to parse, the fragment map is empty
        // while OkHttp may still accept the URL.
        val uri = runCatching { URI(raw) }.getOrNull()
        val frag = parseQueryParams(uri?.rawFragment)
        val url = raw.substringBefore('#').toHttpUrlOrNull() ?: return null
        if (url.scheme != "http" && url.scheme != "https") return null
        val tokenFromQuery = url.queryParameter("token") ?: url.queryParameter("bearer")
        val nameFromQuery = url.queryParameter("name") ?: url.queryParameter("label")
        // Query values beat fragment values, and token beats bearer.
        val token = (tokenFromQuery ?: frag["token"] ?: frag["bearer"] ?: "").trim()
        val name = (nameFromQuery ?: frag["name"] ?: frag["label"] ?: "").trim()
        val clean = url.newBuilder()
            .removeAllQueryParameters("token")
            .removeAllQueryParameters("bearer")
            .removeAllQueryParameters("name")
            .removeAllQueryParameters("label")
            .fragment(null)
            .build()
            .toString()
            .trimEnd('/')
        return validateAndBuild(clean, token, name)
    }

    private fun validateAndBuild(rawBaseUrl: String, token: String, name: String): PairingPayload? {
        val base = rawBaseUrl.trim().trimEnd('/')
        val parsed = base.toHttpUrlOrNull() ?: return null
        if (parsed.scheme != "http" && parsed.scheme != "https") return null
        val tok = token.trim()
        if (!MasterCodec.isValidBearerToken(tok)) return null
        val cleanUrl = parsed.newBuilder().fragment(null).build().toString().trimEnd('/')
        val label =
            name.trim().ifEmpty {
                val defaultPort = if (parsed.scheme == "https") 443 else 80
                val h =
                    if (parsed.host.contains(":")) {
                        "[${parsed.host}]"
                    } else {
                        parsed.host
                    }
                if (parsed.port != defaultPort) "$h:${parsed.port}" else h
            }
        return PairingPayload(baseUrl = cleanUrl, token = tok, name = label)
    }

    /**
     * Pairs split on &. A key with no = gets an empty value, later duplicates overwrite earlier
     * ones, and blank keys are dropped.
     */
    private fun parseQueryParams(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        raw.split('&').forEach { pair ->
            if (pair.isBlank()) return@forEach
            val eq = pair.indexOf('=')
            val k = if (eq >= 0) urlDecode(pair.substring(0, eq)) else urlDecode(pair)
            val v = if (eq >= 0) urlDecode(pair.substring(eq + 1)) else ""
            if (k.isNotBlank()) out[k] = v
        }
        return out
    }

    private fun str(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * URLDecoder also turns + into a space, and a malformed escape leaves the raw text unchanged.
     */
    private fun urlDecode(s: String): String =
        runCatching { java.net.URLDecoder.decode(s, Charsets.UTF_8.name()) }.getOrDefault(s)

    /**
     * URLEncoder writes spaces as + and a literal plus as %2B, so replacing + only changes spaces
     * into %20.
     */
    private fun urlEncode(s: String): String =
        java.net.URLEncoder.encode(s, Charsets.UTF_8.name()).replace("+", "%20")
}
