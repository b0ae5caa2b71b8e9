/*
 * Robolectric tests that drive MainActivity's console by clicking its buttons by label prefix,
 * while a mailbox started through SaloonCore listens on a fixed local port. console() starts the
 * mailbox and builds the activity, then steps() runs a comma-separated script. Pilot runs the
 * script given in the steps property, and ConsoleTest checks KeystoreCustodian and the console's
 * full log.
 */
package dev.saloon.proto

import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.URL
import java.nio.file.Files
import javax.crypto.AEADBadTagException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

private const val MAILBOX = "http://127.0.0.1:18080"
private fun temp() = Files.createTempDirectory("saloon").toString()

/** 0 the console's text, 1 the URL, 2 the anchor, then the buttons. */
private fun MainActivity.view(i: Int) =
    ((findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(i) as TextView

/**
 * Lazy and shared for the whole JVM, so repeated push steps, even across tests, initialise the
 * node in the same directory.
 */
private val nodeDir by lazy { temp() }

/**
 * Any step other than push or node clicks the first of children 3 to 10 whose text starts with it,
 * and a step that matches none throws.
 */
private fun MainActivity.steps(steps: String) = steps.split(",").forEach { step ->
    when (step) {
        "push" -> File(filesDir, "anchor.json").writeText(SaloonCore.nativeNodeInit(nodeDir))
        "node" -> println("node → " + SaloonCore.nativeNodePull(view(1).text.toString()))
        else -> (3..10).map(::view).firstOrNull { it.text.startsWith(step) }?.performClick() ?: error("unknown step $step")
    }
}

private fun console(steps: String): MainActivity {
    AndroidKeyStoreStub.register()
    println(SaloonCore.nativeMailboxStart(temp() + "/mailbox.db"))
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().apply { steps(steps) }
}

/** The start (see README); the plain test run skips it. */
@RunWith(RobolectricTestRunner::class)
class Pilot {
    @Test fun run() = println(console(System.getProperty("steps", "push,0,1,2,3,node,4,5,State,Evidence")).view(0).text)
}

@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    /**
     * Reading the input stream sends the request, and an HTTP error status makes it throw, which
     * fails the test.
     */
    private fun post(box: String, body: String) = URL("$MAILBOX/$box").openConnection().run {
        doOutput = true
        outputStream.write(body.toByteArray())
        inputStream.close()
    }

    @Test fun custodianSealsAndRefuses() {
        AndroidKeyStoreStub.register()
        val c = KeystoreCustodian()
        val blob = c.seal(ByteArray(10))
        // A 10-byte secret seals to 41 bytes, which is 31 bytes of fixed overhead.
        assertEquals(3 + 12 + 10 + 16, blob.size)
        assertThrows(IllegalArgumentException::class.java) { c.open(blob.copyOfRange(1, blob.size)) }
        // Byte 20 lies past the first 15 bytes, inside the sealed body; copyOf leaves blob intact
        // for the open after destroy.
        assertThrows(AEADBadTagException::class.java) { c.open(blob.copyOf().also { it[20]++ }) }
        c.destroy()
        assertThrows(Exception::class.java) { c.open(blob) }
    }

    @Test fun consoleRunsTheFlowAndRefusesWhatIsOutOfTurn() {
        val console = console("0,1,push,0,push,1,3,2,3")
        post("node", "not a sealed request")
        // The junk post is rejected, and the second pull shows that nothing stays queued.
        assertEquals("{\"served\":1,\"rejected\":1}", SaloonCore.nativeNodePull(MAILBOX))
        assertEquals("{\"served\":0,\"rejected\":0}", SaloonCore.nativeNodePull(MAILBOX))
        post("cli-box", "ab".repeat(100))
        console.steps("4")
        val id = Regex("req-\\d+").find(console.view(0).text)!!.value
        assertTrue("\"blob\":\"4b5331" in SaloonCore.nativeRawSecretBlob(id))
        console.steps("5,5,State,Evidence")
        // Escaping each {" stops Regex from reading the braces as a repetition; .* covers file
        // paths, and the secret must be 64 hex digits.
        val log = """
            Saloon pilot console — keystore: TEE

            anchor.json non trovato .*
            init → {"error":"anchor malformed"}
            anchor caricata .*
            init → {"client":"ready","anchor":"node","generation":1}
            send → {"error":"no created request"}
            create $id → {"request_id":"$id","state":"created"}
            send → {"request_id":"$id","state":"sent"}
            poll → {"received":1,"rejected":1}
            consume → {"request_id":"$id","secret":"\p{XDigit}{64}"}
            consume → {"error":"request not ready"}
            state → {"request_id":"$id","state":"consumed"}
            evidence → {"evidence":\["\p{XDigit}+"]}""".trimIndent().replace("{\"", "\\{\"")
        assertTrue(console.view(0).text.matches(Regex(log)))
        assertEquals(4L, SaloonCore.nativeDestroyClient())
        assertTrue("error" in SaloonCore.nativeState(id))
    }
}
