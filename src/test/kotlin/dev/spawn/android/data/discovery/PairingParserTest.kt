package dev.spawn.android.data.discovery

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairingParserTest {
    @Test
    fun acceptsEveryDocumentedForm() {
        val lab = PairingPayload("http://192.168.1.20:8787", "s3cret", "Lab")
        // The trailing slash on the JSON url is dropped.
        assertEquals(lab, PairingParser.parse("""{"url":"http://192.168.1.20:8787/","token":"s3cret","name":"Lab"}"""))
        assertEquals(lab, PairingParser.parse("spawn://connect?url=http%3A%2F%2F192.168.1.20%3A8787&token=s3cret&name=Lab"))
        assertEquals(lab, PairingParser.parse("http://192.168.1.20:8787/?token=s3cret&name=Lab"))
        // A bare host:port gets http, an empty token, and the host:port itself as its name.
        assertEquals(PairingPayload("http://192.168.1.20:8787", "", "192.168.1.20:8787"), PairingParser.parse("192.168.1.20:8787"))
        // A bare hostname with no port gets https instead.
        assertEquals(PairingPayload("https://fleet.example.com", "", "fleet.example.com"), PairingParser.parse("fleet.example.com"))
    }

    @Test
    fun rejectsWhatCannotConnect() {
        assertNull(PairingParser.parse("spawn://connect?url=ftp%3A%2F%2Fhost"))
        assertNull(PairingParser.parse("http://192.168.1.20:8787/?token=a%20b"))
        assertNull(PairingParser.parse("spawn://pair?token=x"))
    }
}
