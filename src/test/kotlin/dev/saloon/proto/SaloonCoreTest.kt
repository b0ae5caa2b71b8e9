package dev.saloon.proto

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

private const val MAILBOX = "http://127.0.0.1:18080"
private val started by lazy { SaloonCore.nativeMailboxStart("${Files.createTempDirectory("mailbox")}/m.db") }
private fun temp() = Files.createTempDirectory("saloon").toString()

private fun post(box: String, body: String) = (URL("$MAILBOX/$box").openConnection() as HttpURLConnection).run {
    requestMethod = "POST"
    doOutput = true
    outputStream.write(body.toByteArray())
    responseCode
}

/** Every test touching SaloonCore lives here, in one Robolectric sandbox: the native library loads once. */
@RunWith(RobolectricTestRunner::class)
class SaloonCoreTest {
    @Before fun start() {
        AndroidKeyStoreStub.register()
        KeystoreCustodian().destroy()
        assertEquals("{\"mailbox\":\"$MAILBOX\"}", started)
    }

    @Test fun nodeKeepsItsAnchorAndRejectsWhatIsNotASealedRequest() {
        val dir = temp()
        val anchor = SaloonCore.nativeNodeInit(dir)
        assertTrue(anchor.matches(Regex("""\{"name":"node","generation":1,"signing_pub":"\p{XDigit}{64}","sealing_pub":"\p{XDigit}{64}"}""")))
        assertEquals(anchor, SaloonCore.nativeNodeInit(dir))
        assertEquals(200, post("node", "not a sealed request"))
        assertEquals("{\"served\":0,\"rejected\":1}", SaloonCore.nativeNodePull(MAILBOX))
        assertEquals("{\"served\":0,\"rejected\":0}", SaloonCore.nativeNodePull(MAILBOX))
    }

    @Test fun consoleRunsTheWholeFlow() {
        val console = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        File(console.filesDir, "anchor.json").writeText(SaloonCore.nativeNodeInit(temp()))
        for (step in listOf("0", "1", "2", "3")) console.click(step)
        assertEquals("{\"served\":1,\"rejected\":0}", SaloonCore.nativeNodePull(MAILBOX))
        console.click("4")
        val id = Regex("req-\\d+").find(console.view(0).text)!!.value
        assertTrue(SaloonCore.nativeRawSecretBlob(id).startsWith("{\"request_id\":\"$id\",\"blob\":\"4b5331"))
        for (step in listOf("5", "5", "State", "Evidence")) console.click(step)
        val log = """
            init → {"client":"ready","anchor":"node","generation":1}
            create $id → {"request_id":"$id","state":"created"}
            send → {"request_id":"$id","state":"sent"}
            poll → {"received":1,"rejected":0}
            consume → {"request_id":"$id","secret":"\p{XDigit}{64}"}
            consume → {"error":"request not ready"}
            state → {"request_id":"$id","state":"consumed"}
            evidence → {"evidence":\["\p{XDigit}+"]}""".trimIndent().replace("{\"", "\\{\"")
        assertTrue(console.view(0).text.contains(Regex(log)))
        assertEquals(4L, SaloonCore.nativeDestroyClient())
        assertTrue(SaloonCore.nativeState(id).startsWith("{\"error\""))
    }

    @Test fun clientRefusesBadAnchorMissingRequestAndForgedReply() {
        val custodian = KeystoreCustodian()
        assertTrue(SaloonCore.nativeClientInit(temp(), "", "cli-box", custodian).startsWith("{\"error\":\"anchor"))
        assertTrue(SaloonCore.nativeEvidence().startsWith("{\"error\""))
        SaloonCore.nativeClientInit(temp(), SaloonCore.nativeNodeInit(temp()), "cli-box", custodian)
        assertTrue(SaloonCore.nativeSendRequest(MAILBOX, "-").startsWith("{\"error\""))
        post("cli-box", "ab".repeat(100))
        assertEquals("{\"received\":0,\"rejected\":1}", SaloonCore.nativePoll(MAILBOX))
    }
}
