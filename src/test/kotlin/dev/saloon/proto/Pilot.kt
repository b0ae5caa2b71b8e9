package dev.saloon.proto

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: hosts the console under Robolectric and runs -Dsteps, e.g. mvn -q test -Dtest=Pilot -Dsteps=push,0,1 */
@RunWith(RobolectricTestRunner::class)
class Pilot {
    @Test fun run() {
        val tmp = Files.createTempDirectory("saloon")
        AndroidKeyStoreStub.register()
        println(SaloonCore.nativeMailboxStart("$tmp/mailbox.db"))
        val console = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (step in System.getProperty("steps", "push,0,1,2,3,node,4,5,State,Evidence").split(",")) when (step) {
            "push" -> File(console.filesDir, "anchor.json").writeText(SaloonCore.nativeNodeInit("$tmp/node"))
            "node" -> println("node → " + SaloonCore.nativeNodePull(console.view(1).text.toString()))
            else -> console.click(step)
        }
        println(console.view(0).text)
    }
}

/** The console's views in order: its text, the URL field, the anchor field, then the buttons. */
fun MainActivity.views(): List<View> {
    val box = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    return (0 until box.childCount).map(box::getChildAt)
}

fun MainActivity.view(i: Int) = views()[i] as TextView

fun MainActivity.click(label: String) =
    views().filterIsInstance<Button>().firstOrNull { it.text.startsWith(label) }?.performClick() ?: error("unknown step $label")
