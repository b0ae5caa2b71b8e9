package dev.saloon.proto

import android.widget.EditText
import java.io.File
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystoreCustodianTest {
    @Before fun freshKey() {
        AndroidKeyStoreStub.register()
        KeystoreCustodian().destroy()
    }

    @Test fun sealsAndOpensWithAFreshTeeKey() {
        val c = KeystoreCustodian()
        assertEquals(KeystoreCustodian.SecurityLevel.TEE, c.securityLevel)
        val blob = c.seal("ten bytes!".toByteArray())
        assertEquals(3 + 12 + 10 + 16, blob.size)
        assertEquals("ten bytes!", String(c.open(blob)))
    }

    @Test fun refusesForeignAlteredAndDestroyedBlobs() {
        val c = KeystoreCustodian()
        val blob = c.seal(ByteArray(10))
        assertThrows(IllegalArgumentException::class.java) { c.open(blob.copyOfRange(1, blob.size)) }
        assertThrows(AEADBadTagException::class.java) { c.open(blob.copyOf().also { it[20] = (it[20] + 1).toByte() }) }
        c.destroy()
        assertThrows(Exception::class.java) { c.open(blob) }
    }

    @Test fun consoleShowsKeystoreAndLoadsAnchorFile() {
        val console = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(console.view(0).text.startsWith("Saloon pilot console — keystore: TEE"))
        console.click("0")
        assertTrue(console.view(0).text.contains("anchor.json non trovato"))
        File(console.filesDir, "anchor.json").writeText("{\"name\":\"node\"}\n")
        console.click("0")
        assertEquals("{\"name\":\"node\"}", (console.views()[2] as EditText).text.toString())
    }
}
