/*
 * Builds a UI in code for stepping by hand through SaloonCore's native request flow and appends
 * each call's result to a scrolling log. The numbered buttons give the intended order: load the
 * anchor, init the client with the keystore custodian, create a request, send, poll, consume.
 * State and Evidence can be pressed at any time. requestId is shared state set by create and read
 * by the later calls, which pass "-" until a request exists.
 */
package dev.saloon.proto

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File

/** Console pilota: esercita il flusso richiesta contro la mailbox. */
class MainActivity : Activity() {

    /**
     * Built on first access, which happens in onCreate when securityLevel is read, so key creation
     * runs at startup.
     */
    private val cust by lazy { KeystoreCustodian() }
    private lateinit var out: TextView
    private lateinit var url: EditText
    private lateinit var anchor: EditText
    private var requestId: String? = null

    /**
     * Appends through runOnUiThread, so it can be called from any thread.
     */
    private fun log(s: String) = runOnUiThread { out.append("\n$s") }

    /**
     * The client gets its own directory under filesDir and the anchor text as currently typed,
     * even if it is empty.
     */
    fun init(v: View) {
        val r = SaloonCore.nativeClientInit(
            filesDir.resolve("cli").absolutePath, anchor.text.toString(), "cli-box", cust,
        )
        log("init → $r")
    }

    fun loadAnchor(v: View) {
        val f = File(filesDir, "anchor.json")
        if (f.exists()) { anchor.setText(f.readText().trim()); log("anchor caricata da ${f.absolutePath}") }
        else log("anchor.json non trovato in ${f.absolutePath} — pushare via adb")
    }

    fun create(v: View) {
        // The id is derived from the current milliseconds, so two creations within the same
        // millisecond would get the same id.
        requestId = "req-${System.currentTimeMillis()}"
        log("create $requestId → " + SaloonCore.nativeCreateRequest(requestId!!, "res-1", "slot-1", "[]"))
    }

    fun send(v: View) = log("send → " + SaloonCore.nativeSendRequest(url.text.toString(), requestId ?: "-"))
    fun poll(v: View) = log("poll → " + SaloonCore.nativePoll(url.text.toString()))
    fun consume(v: View) = log("consume → " + SaloonCore.nativeConsume(requestId ?: "-"))
    fun state(v: View) = log("state → " + SaloonCore.nativeState(requestId ?: "-"))
    fun evidence(v: View) = log("evidence → " + SaloonCore.nativeEvidence())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A keystore failure shows "ERR" in the header instead of crashing, and the level is only
        // used for display.
        val level = runCatching { cust.securityLevel }.getOrElse { "ERR" }
        val pad = (16 * resources.displayMetrics.density).toInt()
        out = TextView(this).apply { text = "Saloon pilot console — keystore: $level\n" }
        url = EditText(this).apply { hint = "mailbox URL (es. http://10.0.0.5:8080)"; setText("http://127.0.0.1:18080") }
        anchor = EditText(this).apply { hint = "anchor JSON {\"name\",\"generation\",\"signing_pub\",\"sealing_pub\"}"; minLines = 3 }
        // Se presente, carica anchor.json all'avvio.
        val af = File(filesDir, "anchor.json").takeIf { it.exists() }
        if (af != null) anchor.setText(af.readText().trim())
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad)
            fitsSystemWindows = true
            addView(out); addView(url); addView(anchor)
        }
        // Each entry pairs a label with a function reference that receives the clicked view, just
        // as the handler methods expect.
        val buttons = listOf(
            "0 Load anchor file" to ::loadAnchor, "1 Init client" to ::init,
            "2 New request" to ::create, "3 Send" to ::send, "4 Poll" to ::poll,
            "5 Consume" to ::consume, "State" to ::state, "Evidence" to ::evidence,
        )
        for ((label, fn) in buttons) {
            box.addView(Button(this).apply { text = label; setOnClickListener { fn(it) } })
        }
        // The column is wrapped in a ScrollView, matching width and wrapping height, so the log
        // and buttons can scroll as output grows.
        setContentView(ScrollView(this).apply { addView(box, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) })
    }
}
