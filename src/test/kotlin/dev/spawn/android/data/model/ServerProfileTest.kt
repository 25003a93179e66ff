/*
 * Table test for ServerProfile.normalizedBaseUrl: trims spaces and trailing slashes, adds a scheme
 * when none is given, and leaves an empty URL empty.
 */
package dev.spawn.android.data.model

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerProfileTest {
    @Test
    fun normalizedBaseUrl() {
        // Without a scheme, loopback, LAN addresses and a non-443 port get http, while a bare host
        // name or port 443 gets https.
        val cases = mapOf(
            "http://127.0.0.1:8787/" to "http://127.0.0.1:8787",
            " 192.168.1.5:8787/ " to "http://192.168.1.5:8787",
            "localhost:8787" to "http://localhost:8787",
            "spawn.example.com" to "https://spawn.example.com",
            "spawn.example.com:443/api/" to "https://spawn.example.com:443/api",
            "spawn.example.com:8787" to "http://spawn.example.com:8787",
            "" to "",
        )
        for ((raw, want) in cases) {
            // The raw input is the assertion message, so a failure names the case.
            assertEquals(raw, want, ServerProfile("id", "n", raw).normalizedBaseUrl())
        }
    }
}
