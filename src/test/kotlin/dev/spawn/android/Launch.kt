package dev.spawn.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (README, ./start.sh), not a test: Robolectric hosts the app through its JUnit
 * runner, so this opens MainActivity with a spawn://connect link to the stand-in server as a user's tap on
 * a pairing link would, confirms the pairing, lets the app sync, then prints the text on screen and writes
 * a screenshot under target/screens/ for the Master tab and the Overview tab's 任务 and 机器 sections.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val link = "spawn://connect?url=" + Uri.encode(System.getProperty("spawn.url", "http://127.0.0.1:8787")) +
            "&token=" + Uri.encode(System.getProperty("spawn.token", "")) + "&name=" + Uri.encode("Stand-in")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link), ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle()
            compose.onNodeWithText("连接").performClick()
            settle(8_000)
            show(scenario, "master")
            compose.onNodeWithText("全景").performClick()
            compose.onNodeWithText("任务").performClick()
            settle()
            show(scenario, "overview-features")
            compose.onNodeWithText("机器").performClick()
            settle()
            show(scenario, "overview-nodes")
        }
    }

    /** Lets the app's network calls come back and the screen compose them. */
    private fun settle(ms: Long = 3_000) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        println("==== $name ====")
        printText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
    }

    private fun printText(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() }?.let(::println)
        node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotBlank() }?.let(::println)
        node.children.forEach(::printText)
    }
}
