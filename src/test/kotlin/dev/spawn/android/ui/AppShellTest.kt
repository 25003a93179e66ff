package dev.spawn.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.spawn.android.MainActivity
import dev.spawn.android.data.model.AppSettings
import dev.spawn.android.data.model.ThemeMode
import dev.spawn.android.testing.FakeSpawnServer
import dev.spawn.android.testing.awaitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The root screen of MainActivity: tabs, top bar, dock and rail, welcome view, pairing link, notice, theme. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AppShellTest {
    /**
     * Listens on a free port; tests that call selectIn make it the active profile before launch.
     */
    private val server = FakeSpawnServer()
    // Stands at the emulator-host address that discovery probes, as an unsaved host.
    private val host = FakeSpawnServer("127.0.0.87", 8787)
    private val compose = createEmptyComposeRule()

    /**
     * Both servers start before the compose rule and stop after it, so no activity outlives the
     * endpoints it calls.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every scenario launched, so tearDown can close the ones a test did not finish itself.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun tearDown() {
        scenarios.forEach { it.close() }
        // System properties outlive a test in the same JVM, so the discovery target is reset after
        // tests that move it.
        System.setProperty("spawn.emulatorHost", "127.0.0.1")
    }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /**
     * Closes a scenario mid-test and drops it from [scenarios], so tearDown skips it.
     */
    private fun ActivityScenario<MainActivity>.finish() {
        scenarios -= this
        close()
    }

    /**
     * onActivity runs its block on the main thread before returning, so vm is set by the return;
     * ViewModelProvider hands back the activity's existing SpawnViewModel.
     */
    private fun ActivityScenario<MainActivity>.vm(): SpawnViewModel {
        lateinit var vm: SpawnViewModel
        onActivity { vm = ViewModelProvider(it)[SpawnViewModel::class.java] }
        return vm
    }

    // Discovery probes the emulator host at 127.0.0.87, where [host] answers as an unsaved server; the
    // saved emulator profile keeps the address it took when AppSettings was first loaded.
    private fun moveEmulatorHost() {
        AppSettings.DEFAULT_EMULATOR_PROFILE
        System.setProperty("spawn.emulatorHost", "127.0.0.87")
    }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Idles compose inside each poll so recompositions after a looper pass are applied before the
     * condition runs.
     */
    private fun await(message: String, condition: () -> Boolean) = awaitUntil(10_000, message) { compose.waitForIdle(); condition() }

    /**
     * First clickable node with the exact label, so the dock or rail item is picked even where the
     * same text also shows as plain text.
     */
    private fun tab(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst()

    /**
     * The master composer's field marks the master tab as shown.
     */
    private fun composerShown() = compose.onAllNodes(hasContentDescription("主控消息输入框")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun opensOnMasterWithTheStatusBarAndSwitchesTabsByTheDock() {
        server.selectIn(context)
        launch()
        // The top bar's description joins the profile name saved by selectIn with its live state.
        await("the live top bar") { compose.onAllNodes(hasContentDescription("Fake Spawn Live")).fetchSemanticsNodes().isNotEmpty() }
        await("the master tab") { composerShown() }
        tab("全景").performClick()
        // Leaving master must also remove the composer, not only show the overview.
        await("the overview tab") { shown("机器") && !composerShown() }
        tab("主控").performClick()
        await("the master tab again") { composerShown() && !shown("机器") }
    }

    /**
     * At 1600dp wide in landscape the tabs sit in a rail; tab() still finds them, since it matches
     * any clickable node with the label.
     */
    @Test
    @Config(qualifiers = "w1600dp-h1200dp-land")
    fun theRailSwitchesTabsInALandscapeLayout() {
        server.selectIn(context)
        launch()
        await("the master tab") { composerShown() }
        tab("全景").performClick()
        // Both overview panes at once: the nodes pane's node list, with no 任务 | 机器 tabs.
        await("the overview panes") { !composerShown() && shown("alpha") && !shown("机器") }
        tab("主控").performClick()
        await("the master tab again") { composerShown() }
    }

    @Test
    fun offlineWelcomeViewRescansAndATokenHostOpensTheSheet() {
        // Nothing answers the default profile; the emulator host asks for a token.
        moveEmulatorHost()
        // A 401 on the fleet endpoint marks the discovered host as needing a token.
        host.override("/api/fleet", 401, """{"error":"unauthorized"}""")
        launch()
        // Nothing answers the default profile, so the shell falls back to the offline welcome
        // view.
        await("the welcome view") { shown("等待连接 Spawn") }
        compose.onNodeWithText("重新扫描").performClick()
        await("the discovered host") { shown("填 Token") }
        // A host that needs a token opens the connect sheet instead of connecting.
        compose.onNodeWithText("宿主机 (127.0.0.87)").performClick()
        await("the sheet") { shown("连接 Spawn") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun autoConnectNoticeShowsAndGoes() {
        moveEmulatorHost()
        // No profile is selected, so the app starts on the default profile, which gets no answer.
        val scenario = launch()
        await("the placeholder failing") { shown("等待连接 Spawn") }
        // Auto-connect waits 1.5 s for the first connection to settle.
        ShadowLooper.idleMainLooper(1_600, TimeUnit.MILLISECONDS)
        await("the notice") { shown("已自动连接 宿主机 (127.0.0.87)", substring = true) }
        // Auto-connect made the discovered host's URL the active profile.
        assertEquals(host.baseUrl, scenario.vm().settings.value.activeProfile.baseUrl)
        // The long notice is cut to one line, so its × keeps room to be tapped.
        compose.onNode(hasContentDescription("关闭提示")).performClick()
        await("the notice gone") { !shown("已自动连接", substring = true) }
    }

    @Test
    fun pairingLinkIsConfirmedOrCancelled() {
        // The server URL is percent-encoded so its colon and slashes stay inside the url
        // parameter.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("spawn://connect?url=${Uri.encode(server.baseUrl)}&token=tok-7&name=Lab"))
            .setClass(context, MainActivity::class.java)
        // Each launch starts from its own copy of the link intent.
        val first = launch(Intent(link))
        await("the dialog") { shown("连接到 Spawn 节点？") }
        compose.onNodeWithText(server.baseUrl).assertExists()
        compose.onNodeWithText("包含 Bearer 鉴权凭证").assertExists()
        compose.onNodeWithText("取消").performClick()
        await("the dialog gone") { !shown("连接到 Spawn 节点？") }
        // Cancelling leaves the default profile active.
        assertEquals("local-adb-reverse", first.vm().settings.value.activeProfileId)
        first.finish()

        val second = launch(Intent(link))
        await("the dialog") { shown("连接到 Spawn 节点？") }
        compose.onNodeWithText("连接").performClick()
        // Accepting shows up as the link's token in a Bearer header on fleet requests to [server].
        await("the paired server in use") {
            server.requestsTo("/api/fleet").any { it.getHeader("Authorization") == "Bearer tok-7" }
        }
        assertEquals("Lab", second.vm().settings.value.activeProfile.name)
        await("the notice") { shown("已连接 Lab") }
        // Moves the compose clock past the notice's display time so it dismisses itself.
        compose.mainClock.advanceTimeBy(4_600)
        await("the notice gone") { !shown("已连接 Lab") }
    }

    @Test
    fun themeChoicePersistsAcrossLaunches() {
        server.selectIn(context)
        val first = launch()
        // The top bar's profile button opens the menu holding the theme choice.
        compose.onNode(hasContentDescription("Fake Spawn", substring = true) and hasClickAction()).performClick()
        compose.onNodeWithText("浅色").performClick()
        // The theme is read back through the window's status-bar appearance, which the activity
        // sets from it.
        await("the light theme") { lightStatusBars(first) }
        first.finish()

        val second = launch()
        // The relaunch reads the saved theme, so the choice outlived the first activity.
        await("the light theme after a relaunch") { lightStatusBars(second) }
        assertEquals(ThemeMode.LIGHT, second.vm().settings.value.themeMode)
    }

    private fun lightStatusBars(scenario: ActivityScenario<MainActivity>): Boolean {
        var light = false
        // onActivity runs synchronously, so light holds the window's value when returned.
        scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return light
    }
}
