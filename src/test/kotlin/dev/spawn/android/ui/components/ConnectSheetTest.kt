/*
 * Exercises the connect sheet and the sub-agent sheet on MainActivity under Robolectric against
 * two fake servers. The rule chain starts both servers, then saves [server] as the active profile
 * before the compose rule launches the activity, so every test begins connected to it; [host] sits
 * on a random loopback address at port 8787 and is found only when a test points the emulator-host
 * property at it. Helpers open the sheet through the top bar's profile button, scroll each field
 * or button into view before acting on it, and poll with await, which idles compose and the main
 * looper so network answers land before checks run.
 */
package dev.spawn.android.ui.components

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import dev.spawn.android.MainActivity
import dev.spawn.android.testing.FakeSpawnServer
import dev.spawn.android.testing.awaitUntil
import dev.spawn.android.ui.SpawnViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The connect sheet and the sub-agent sheet, driven on MainActivity against the fake server. */
@RunWith(RobolectricTestRunner::class)
class ConnectSheetTest {
    private val server = FakeSpawnServer()
    // Stands at the emulator-host address that discovery probes (port 8787 on a loopback address of
    // its own), so it shows up as an unsaved host.
    private val hostAddress = "127.0.0.${(2..254).random()}"
    private val host = FakeSpawnServer(hostAddress, 8787)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This resource runs after both servers start and before the activity launches, so the saved
     * profile is in place when settings are first loaded.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(host).around(object : ExternalResource() {
        override fun before() {
            server.selectIn(ApplicationProvider.getApplicationContext())
        }
    }).around(compose)

    /**
     * Looked up on each use; ViewModelProvider returns the activity's existing instance.
     */
    private val vm get() = ViewModelProvider(compose.activity)[SpawnViewModel::class.java]

    @After fun resetEmulatorHost() {
        // System properties persist across tests in one JVM, so the discovery target is put back
        // after tests that move it.
        System.setProperty("spawn.emulatorHost", "127.0.0.1")
    }

    private fun openSheet() {
        val name = vm.settings.value.activeProfile.name
        // The profile button's description includes the active profile's name, so the sheet is
        // found whichever profile is active.
        compose.onNode(hasContentDescription(name, substring = true) and hasClickAction()).performClick()
        compose.onNodeWithText("连接 Spawn").assertExists()
    }

    // The sheet scrolls, and the small Robolectric screen leaves its lower part out of view.
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /**
     * Clearing first makes the text replace the field's content; for empty text the field is only
     * cleared.
     */
    private fun type(label: String, text: String) = field(label).run {
        performTextClearance()
        if (text.isNotEmpty()) performTextInput(text)
    }

    private fun await(message: String, condition: () -> Boolean) = awaitUntil(10_000, message) { compose.waitForIdle(); condition() }

    @Test
    fun savesAServerAndLoadsItsFleet() {
        openSheet()
        click("手动输入地址")
        // An empty address is refused.
        type("服务器地址", "")
        // With the address empty the save button stays disabled.
        compose.onNodeWithText("保存并使用").performScrollTo().assertIsNotEnabled()
        type("档案名", "Lab")
        type("服务器地址", server.baseUrl)
        type("访问令牌(可选)", "tok-9")
        click("保存并使用")
        // Both conditions are needed: fleet data alone could come from the first profile's load,
        // so a fleet request carrying the new token is awaited too.
        await("the fleet under the new token") {
            vm.fleet.value.data != null && server.requestsTo("/api/fleet").any { it.getHeader("Authorization") == "Bearer tok-9" }
        }
        assertEquals("Lab", vm.settings.value.activeProfile.name)
        // Saving closes the sheet and the top bar shows the new profile's name.
        compose.onNodeWithText("连接 Spawn").assertDoesNotExist()
        compose.onNodeWithText("Lab").assertExists()
    }

    @Test
    fun testsAConnection() {
        openSheet()
        click("手动输入地址")
        click("测试连接")
        await("a test result") { compose.onAllNodes(hasText("连接成功", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("3 个 agent · 写入:可写").assertExists()
        // Nothing listens on port 1.
        type("服务器地址", "http://127.0.0.1:1")
        click("测试连接")
        await("a failed test") { compose.onAllNodes(hasText("连接失败")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun switchesAndDeletesProfiles() {
        // Adds a profile for [host] and reselects the first, so Second is listed as a switch
        // target while Fake Spawn stays active.
        compose.runOnUiThread {
            val fake = vm.settings.value.activeProfileId
            vm.saveAndSelectProfile("Second", host.baseUrl, "")
            vm.selectProfile(fake)
        }
        openSheet()
        // Picking a listed profile switches to it and closes the sheet.
        click("Second")
        await("the switch") { vm.settings.value.activeProfile.name == "Second" }
        compose.onNodeWithText("连接 Spawn").assertDoesNotExist()
        openSheet()
        // Fake Spawn is no longer active here, so its delete button is the one pressed.
        compose.onNodeWithContentDescription("删除 Fake Spawn").performScrollTo().performClick()
        await("the deletion") { vm.settings.value.profiles.none { it.name == "Fake Spawn" } }
    }

    @Test
    fun connectsADiscoveredServer() {
        // Set before opening the sheet so its discovery probe reaches [host].
        System.setProperty("spawn.emulatorHost", hostAddress)
        openSheet()
        await("discovery") { compose.onAllNodes(hasText("宿主机 ($hostAddress)")).fetchSemanticsNodes().isNotEmpty() }
        click("宿主机 ($hostAddress)")
        await("the switch") { vm.settings.value.activeProfile.baseUrl == host.baseUrl }
        // Discovery already requested /api/fleet once, so a second request shows the load after
        // the switch.
        await("its fleet") { host.requestsTo("/api/fleet").size >= 2 && vm.fleet.value.data != null }
    }

    @Test
    fun aServerThatNeedsATokenAsksForOne() {
        System.setProperty("spawn.emulatorHost", hostAddress)
        // A 401 on /api/fleet during discovery marks the host as needing a token.
        host.override("/api/fleet", 401, """{"error":"unauthorized"}""")
        openSheet()
        await("discovery") { compose.onAllNodes(hasText("需令牌")).fetchSemanticsNodes().isNotEmpty() }
        click("宿主机 ($hostAddress)")
        type("访问令牌", "tok-5")
        // The override is lifted after discovery, so the connect carrying the token gets a 200.
        host.clearOverride("/api/fleet")
        click("连接")
        await("the token in use") {
            host.requestsTo("/api/fleet").any { it.getHeader("Authorization") == "Bearer tok-5" }
        }
        assertEquals("tok-5", vm.settings.value.activeProfile.token)
    }

    @Test
    fun reconnects() {
        // Baseline taken after the first load, so only the reconnect's request counts.
        await("the first load") { server.requestsTo("/api/fleet").isNotEmpty() }
        val before = server.requestsTo("/api/fleet").size
        openSheet()
        click("重连")
        // Reconnect closes the sheet at once, before the reload finishes.
        compose.onNodeWithText("连接 Spawn").assertDoesNotExist()
        await("a reload") { server.requestsTo("/api/fleet").size > before }
    }

    @Test
    fun subAgentSheetOpensRefreshesAndCloses() {
        // Opened straight through the view model; the sheet's data comes from the fake server's
        // /api/sessions/s-w1 answer.
        compose.runOnUiThread { vm.openSubAgentReadOnly("s-w1") }
        await("the sheet") { compose.onAllNodes(hasText("#2 · tool.started")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("只读模式：仅可查看，不能发送指令。").assertExists()
        // Counts only requests at the exact session path, which the refresh must add to.
        val before = server.requestsTo("/api/sessions/s-w1").size
        compose.onNodeWithContentDescription("刷新").performClick()
        await("a refresh") { server.requestsTo("/api/sessions/s-w1").size > before }
        // Back closes the sheet, which clears subAgentInspect.
        Espresso.pressBack()
        await("the close") { vm.subAgentInspect.value == null }
        compose.onNodeWithText("只读模式：仅可查看，不能发送指令。").assertDoesNotExist()
        assertFalse(compose.onAllNodes(hasText("#2 · tool.started")).fetchSemanticsNodes().isNotEmpty())
    }
}
