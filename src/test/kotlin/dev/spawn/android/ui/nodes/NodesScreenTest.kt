/*
 * Robolectric UI tests drive the 机器 section under 全景 in MainActivity against two FakeSpawnServers.
 * The second server is reached only when a test saves and selects a profile pointing at it. As in
 * the master tests, a TestWatcher sets per-test answers and selects the first server before the
 * compose rule starts the activity. Tests then open the section, read the telemetry hero, host
 * card, alerts and node cards, and drive the filter chips, pull-to-refresh and retry. Some tests
 * reach into the shared SpawnViewModel to switch profiles or to wait for a refresh to finish.
 */
package dev.spawn.android.ui.nodes

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dev.spawn.android.MainActivity
import dev.spawn.android.testing.FakeSpawnServer
import dev.spawn.android.testing.absent
import dev.spawn.android.testing.awaitUntil
import dev.spawn.android.testing.waitForText
import dev.spawn.android.ui.SpawnViewModel
import dev.spawn.android.ui.components.formatClockTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The nodes section (全景 → 机器) of MainActivity against the fake server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class NodesScreenTest {
    private val server = FakeSpawnServer()
    /**
     * A second server, only reached after switchTo saves a profile with its base URL.
     */
    private val other = FakeSpawnServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    // Answers a test needs from the first request are set before the activity starts.
    private val arrange = object : TestWatcher() {
        // Keyed on the test method name; overrides set here are live before the activity's first
        // load.
        override fun starting(description: Description) {
            when (description.methodName) {
                "infraBriefIsShownTrimmed" -> server.override(
                    "/api/briefing.json", 200,
                    """{"overall_status":"smooth","headline":"h","infra_brief":"  宿主机资源充足  "}""",
                )
                "openAlertsCollapseAndListNewestFirst" -> server.override(
                    "/api/alerts", 200,
                    """{"alerts":[
                      {"key":"a1","state":"open","subject":"alpha","text":"磁盘将满","fired_at_ms":1700000000000},
                      {"key":"a2","state":"resolved","subject":"beta","text":"已恢复","fired_at_ms":1700000200000},
                      {"key":"a3","state":"OPEN","subject":"gamma","text":"节点失联","fired_at_ms":1700000100000}]}""",
                )
                "singleHostExplainerExpands" -> server.override("/api/nodes", 200, """{"nodes":[]}""")
                "filterChipsAndNodeCards" -> server.override("/api/nodes", 200, MESH)
                "errorCardRetryLoadsNodes" -> server.override("/api/nodes", 500, """{"error":"boom"}""")
            }
            server.selectIn(ApplicationProvider.getApplicationContext<Context>())
        }
    }

    /**
     * Both servers wrap arrange and compose, so both are up before any override is set or the
     * activity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(other).around(arrange).around(compose)

    /**
     * onFirst because more than one clickable node carries 全景.
     */
    private fun openNodes() {
        compose.onAllNodes(hasText("全景") and hasClickAction()).onFirst().performClick()
        compose.onNode(hasText("机器") and hasClickAction()).performClick()
    }

    /**
     * Matches any clickable node with exactly this text, so it also serves for buttons such as 重试
     * and 了解更多.
     */
    private fun chip(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label) and hasClickAction())

    /**
     * ViewModelProvider on the activity returns the instance already held in its store, the one
     * the screen uses.
     */
    private val vm get() = ViewModelProvider(compose.activity)[SpawnViewModel::class.java]

    private fun switchTo(target: FakeSpawnServer) = vm.saveAndSelectProfile("Other", target.baseUrl, "")

    /**
     * Swiping from top to bottom of the first scrollable node triggers the pull gesture.
     */
    private fun pullToRefresh() =
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown(startY = top, endY = bottom) }

    // The timed start-up refreshes reload only fleet and nodes; a manual refresh reloads the alerts too.
    private fun refreshesAll(action: () -> Unit) {
        // The alerts request count rising within 2 s is the evidence that a full refresh ran.
        val before = server.requestsTo("/api/alerts").size
        action()
        compose.waitUntil(2_000) { server.requestsTo("/api/alerts").size > before }
    }

    @Test
    fun infraBriefIsShownTrimmed() {
        openNodes()
        // The briefing pads infra_brief with spaces; the exact-text wait passes only if they were
        // trimmed.
        compose.waitForText("宿主机资源充足")
    }

    @Test
    fun telemetryHeroTabsFormatEachMetric() {
        openNodes()
        // CPU: cluster load of the live node (the lost one is left out), its cores and load/limit.
        compose.waitForText("1.50")
        compose.onNodeWithText("load").assertExists()
        // cpu_max 400000 over 100000 gives a limit of 4 cores, and 1.5 / 4 = 37.5 %, shown as 38
        // %.
        compose.onNodeWithText("8 核 · 38%").assertExists()
        chip("GPU").performClick()
        compose.onNodeWithText("40").assertExists()
        // 24576 MB of VRAM is shown as 24G.
        compose.onNodeWithText("1 台 GPU · 共 24G VRAM").assertExists()
        chip("内存").performClick()
        compose.onNodeWithText("75.0").assertExists()
        // 12G used of 16G is the 75.0 shown above.
        compose.onNodeWithText("12G / 16G").assertExists()
    }

    @Test
    fun tapOnChartShowsThatSample() {
        openNodes()
        chip("内存").performClick()
        compose.waitForText("75.0")
        // 17179869184 total with 8589934592 available is half used, so the memory tab moves to
        // 50.0 and gains a second sample.
        server.override(
            "/api/fleet", 200,
            """{"agents":[],"health":{"generated_at_ms":1700000060000,"agents_total":0,"live":0,"by_state":{},
              "memory":{"total_bytes":17179869184,"available_bytes":8589934592}}}""",
        )
        pullToRefresh()
        compose.waitForText("50.0")
        // New history drops a scrubbed sample, so the tap waits for the rest of the refresh (the node table).
        awaitUntil(10_000, "the refresh") { !vm.isRefreshing.value }
        // The chart spans the card's bottom; a tap at its left edge picks the oldest sample.
        compose.onNode(hasAnyChild(hasText("主控内存占用"))).performTouchInput {
            // Tapping 60 px in from the left edge near the card's bottom lands on the chart's
            // earliest point.
            click(Offset(centerLeft.x + 60f, bottom - 60f))
        }
        // The scrubbed sample is the first one, the 75.0 from before the refresh, labelled with
        // its sample time.
        compose.waitForText("采样于 ${formatClockTime(1700000000000)}")
        compose.onNodeWithText("75.0").assertExists()
    }

    @Test
    fun primaryHostCardSummarisesTheHost() {
        openNodes()
        compose.waitForText("2/3")
        compose.onNodeWithText("24h 自主").assertExists()
        compose.onNodeWithText("主控内存").assertExists()
        compose.onNodeWithText("12G").assertExists()
    }

    @Test
    fun openAlertsCollapseAndListNewestFirst() {
        openNodes()
        // a3's state is OPEN in upper case yet is still counted, so two alerts are open and the
        // resolved one is excluded.
        compose.waitForText("系统告警 (2)")
        assertTrue(compose.absent("磁盘将满"))
        compose.onNodeWithText("查看明细").performClick()
        // a3 fired later than a1, so it sits higher in the expanded list.
        val newer = compose.onNodeWithText("节点失联").fetchSemanticsNode().boundsInRoot.top
        val older = compose.onNodeWithText("磁盘将满").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newer < older)
        assertTrue(compose.absent("已恢复"))
        compose.onNodeWithText("收起").performClick()
        assertTrue(compose.absent("磁盘将满"))
    }

    @Test
    fun singleHostExplainerExpands() {
        openNodes()
        compose.waitForText("单机模式")
        // Without nodes the CPU tab plots sessions and no GPU tab is offered.
        chip("会话").assertExists()
        // The empty node list leaves no clickable GPU tab.
        assertTrue(compose.onAllNodes(hasText("GPU") and hasClickAction()).fetchSemanticsNodes().isEmpty())
        chip("了解更多").performClick()
        compose.waitForText("服务器未上报任何节点", substring = true)
    }

    @Test
    fun filterChipsAndNodeCards() {
        openNodes()
        compose.waitForText("alpha")
        // 8 cores with a 4-core limit from cpu_max, x86_64, and load 1.5 shown to two places.
        compose.onNodeWithText("8 (限额 4) 核 · x86_64 · 负载 1.50").assertExists()
        // mem_total 17179869184 is 16G, and disk_free of 5e10 bytes rounds to 47G. The GPU name
        // loses its vendor prefix, with 24576 MB shown as 24G and util 40 %.
        compose.onNodeWithText("内存 16G · 磁盘余 47G · RTX 4090 24G 40%").assertExists()
        compose.onNodeWithText("tcp/relay · via hop1").assertExists()
        // Not on AC and not charging is shown as discharging, with the battery at 42 %.
        compose.onNodeWithText("电池 42% 放电中").assertExists()
        compose.onNodeWithText("调度排残").assertExists()
        // A drained live node counts as an issue and still shows under 在线.
        chip("在线").performClick()
        compose.waitForIdle()
        // Alpha and gamma are live and shown; beta is lost and hidden.
        assertTrue(!compose.absent("alpha") && !compose.absent("gamma") && compose.absent("beta"))
        // The issue count of 2 is beta, which is lost, plus gamma, which is drained.
        chip("异常 2").performClick()
        compose.waitForIdle()
        assertTrue(compose.absent("alpha") && !compose.absent("gamma") && !compose.absent("beta"))
        chip("全部").performClick()
        compose.waitForIdle()
        assertTrue(!compose.absent("alpha") && !compose.absent("beta"))
    }

    @Test
    fun pullToRefreshReloadsNodes() {
        openNodes()
        compose.waitForText("alpha")
        server.override("/api/nodes", 200, """{"nodes":[{"name":"delta","state":"live","cores":2}]}""")
        refreshesAll { pullToRefresh() }
        compose.waitForText("delta")
    }

    @Test
    fun errorCardRetryLoadsNodes() {
        openNodes()
        compose.waitForText("重试")
        server.clearOverride("/api/nodes")
        refreshesAll { chip("重试").performClick() }
        compose.waitForText("alpha")
    }

    // A profile switch empties the rows, so the next server's slow node list shows the placeholder.
    @Test
    fun loadingThenEmptyFilter() {
        // The 2 s delay keeps the loading placeholder on screen after the switch empties the rows.
        other.override("/api/nodes", 200, """{"nodes":[{"name":"solo","state":"live","cores":8}]}""", delayMs = 2_000)
        openNodes()
        compose.waitForText("alpha")
        switchTo(other)
        compose.waitForText("同步节点状态…")
        compose.waitForText("solo")
        // The chip reads 异常 with no count here; solo is live and not drained, so the filter leaves
        // nothing.
        chip("异常").performClick()
        compose.waitForText("没有符合筛选条件的节点")
    }

    @Test
    fun profileSwitchClearsTelemetryHistory() {
        other.override(
            "/api/nodes", 200,
            """{"nodes":[{"name":"gamma","state":"live","cores":2,"heartbeat":{"at_ms":1700000000000,"load1":0.5}}]}""",
        )
        openNodes()
        compose.waitForText("alpha")
        switchTo(other)
        compose.waitForText("gamma")
        // Only gamma from the new server has load history; alpha's samples from the first server
        // are gone.
        assertEquals(setOf("gamma"), vm.telemetryHistory.value.nodeLoads.keys)
    }

    private companion object {
        /**
         * Three nodes covering each case the tests need: a live node with full telemetry, a lost
         * one, and a live one that is drained.
         */
        const val MESH = """{"nodes":[
          {"name":"alpha","state":"live","arch":"x86_64","cores":8,"cpu_max":"400000 100000","mem_total":17179869184,
           "transport":"tcp","mode":"relay","via":["hop1"],"power":{"on_ac":false,"charging":false,"battery_pct":42},
           "heartbeat":{"at_ms":1700000000000,"load1":1.5,"disk_free":50000000000},
           "gpu":[{"name":"NVIDIA GeForce RTX 4090","memory_mb":24576,"util_pct":40}]},
          {"name":"beta","state":"lost","cores":4,"lost_since_ms":1700000000000},
          {"name":"gamma","state":"live","cores":2,"effective_drained":true}]}"""
    }
}
