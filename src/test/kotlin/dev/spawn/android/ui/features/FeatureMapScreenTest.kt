/*
 * Drives the features section of MainActivity under Robolectric against the fake server, with
 * /api/features and /api/missions replaced by the FEATURES and MISSIONS strings below. A
 * TestWatcher installs those overrides and selects the server after it starts and before the
 * activity launches, so the first load already sees them. Each test opens the section through
 * openFeatures, then taps chips, tree toggles, the mind map and inspector links, waiting on
 * visible text because data arrives from the server asynchronously. Labels, counts and prefilled
 * text asserted here follow from the fixture strings, so changing those strings means changing the
 * assertions.
 */
package dev.spawn.android.ui.features

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import dev.spawn.android.MainActivity
import dev.spawn.android.data.model.FeatureMapNormalizer
import dev.spawn.android.testing.FakeSpawnServer
import dev.spawn.android.testing.absent
import dev.spawn.android.testing.waitForText
import kotlinx.serialization.json.Json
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

/** The features section (全景 → 任务) of MainActivity against the fake server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class FeatureMapScreenTest {
    private val server = FakeSpawnServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    private val arrange = object : TestWatcher() {
        override fun starting(description: Description) {
            server.override("/api/features", 200, FEATURES)
            server.override("/api/missions", 200, MISSIONS)
            server.selectIn(ApplicationProvider.getApplicationContext())
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(arrange).around(compose)

    /**
     * Clickable nodes only, first match, since the same label can also appear as plain text.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    private fun openFeatures() {
        tap("全景")
        // f2's title shows once mission 1's tree has loaded.
        compose.waitForText("主控对话")
    }

    private fun awaitReadOnlySheet(sessionId: String) {
        compose.waitForText("只读模式：仅可查看，不能发送指令。")
        // The sheet counts as loaded once its session's pane has been requested.
        compose.waitUntil(10_000) { server.requestsTo("/api/sessions/$sessionId/pane").isNotEmpty() }
    }

    @Test
    fun switchesBetweenSections() {
        openFeatures()
        tap("机器")
        compose.waitForText("alpha")
        // The other section replaces the feature tree, so f2's title is gone.
        assertTrue(compose.absent("主控对话"))
        tap("任务")
        compose.waitForText("主控对话")
    }

    @Test
    fun pullToRefreshReloadsEveryTopic() {
        openFeatures()
        // Every endpoint the fake serves from a fixture except sessions; each must be requested
        // again.
        val topics = listOf("fleet", "nodes", "features", "attention", "missions", "alerts", "context/digest", "briefing.json")
        val before = topics.map { server.requestsTo("/api/$it").size }
        // The scrollable container around the tree takes the pull; swiping from its top edge to
        // its bottom edge starts the refresh.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("主控对话")))
            .performTouchInput { swipeDown(startY = top, endY = bottom) }
        // Each count must pass its own baseline, so one refreshed topic alone does not satisfy the
        // wait.
        compose.waitUntil(10_000) { topics.indices.all { server.requestsTo("/api/${topics[it]}").size > before[it] } }
    }

    @Test
    fun picksMissionsFromStripAndMenu() {
        openFeatures()
        // Mission 1 has three features and only f1 is live, giving 1 of 3, shown as 33%.
        compose.onNodeWithText("33%").assertExists()
        // Mission 2 has no features, so the tree goes and its follow-up link shows.
        tap("后台同步")
        compose.waitForText("在主控中跟进 →")
        compose.onNodeWithText("#2").assertExists()
        assertTrue(compose.absent("主控对话"))
        tap("手机客户端")
        compose.waitForText("主控对话")
        // The id chip opens the mission menu.
        tap("#1 · 3 项")
        tap("#2 · 后台同步")
        compose.waitForText("在主控中跟进 →")
        // A mission picked from the menu starts without the previous mission's stage filter.
        tap("手机客户端")
        // Only f2 is blocked, so the filter hides f3, which is planned.
        tap("阻塞 1")
        compose.waitUntil(5_000) { compose.absent("扫码配对") }
        tap("#1 · 3 项")
        // Mission 3's only feature is planned; seeing it shows the blocked filter did not carry
        // over.
        tap("#3 · 离线缓存")
        compose.waitForText("缓存层")
    }

    @Test
    fun treeCollapsesOneBranchOrAll() {
        openFeatures()
        // Only f1 has a child, so there is a single collapse toggle, and closing it hides f2.
        compose.onNodeWithContentDescription("折叠").performClick()
        compose.waitUntil(5_000) { compose.absent("主控对话") }
        compose.onNodeWithContentDescription("展开").performClick()
        compose.waitForText("主控对话")
        tap("收起全部")
        compose.waitUntil(5_000) { compose.absent("主控对话") }
        tap("展开全部")
        compose.waitForText("主控对话")
    }

    @Test
    fun mindMapIsDrawnAndTappable() {
        openFeatures()
        tap("导图")
        compose.onNodeWithText("阻塞").assertExists()
        compose.onNodeWithText("规划").assertExists()
        val canvas = compose.onNodeWithContentDescription("能力导图")
        // Canvas size in pixels, the unit fitMindMap works in.
        val size = canvas.fetchSemanticsNode().size
        val mission = FeatureMapNormalizer.normalize(Json.parseToJsonElement(FEATURES)).missions.first()
        // The layout is rebuilt with the screen's own functions and sizes converted at the test's
        // density, so the tap lands where f2 was drawn.
        val (layout, padding) = with(compose.density) {
            layoutMindMap(
                mission, FeatureMapNormalizer.buildTree(mission.features),
                MindNodeWidth.toPx(), MindNodeHeight.toPx(), MindColumnGap.toPx(), MindRowGap.toPx(),
            ) to 16.dp.toPx()
        }
        // fitMindMap yields the scale and offset that fit the layout into the canvas with padding;
        // a layout point p is drawn at offset + p * scale.
        val fit = fitMindMap(layout, size.width.toFloat(), size.height.toFloat(), padding)
        val node = layout.nodes.single { it.id == "f2" }
        canvas.performTouchInput { click(fit.offset + node.rect.center * fit.scale) }
        // Only f2 has a relation, so its inspector header with (1) shows that f2 was hit.
        compose.waitForText("依赖与关联 (1)")
    }

    @Test
    fun taskListExpandsAReport() {
        openFeatures()
        // The 2 counts mission 1's two tasks in MISSIONS.
        tap("任务(2)")
        compose.waitForText("搭建工程")
        // The report stays hidden until its task row is expanded.
        assertTrue(compose.absent("已完成脚手架"))
        tap("搭建工程")
        compose.waitForText("已完成脚手架")
    }

    @Test
    fun stageFiltersAndSearchWithClear() {
        openFeatures()
        // Chip counts follow FEATURES: f3 planned, f2 blocked, f1 live, three in total; the
        // planned filter hides f1.
        tap("规划 1")
        compose.waitUntil(5_000) { compose.absent("节点表") }
        compose.onNodeWithText("扫码配对").assertExists()
        tap("阻塞 1")
        compose.waitUntil(5_000) { compose.absent("扫码配对") }
        compose.onNodeWithText("主控对话").assertExists()
        tap("未验上线 1")
        compose.waitForText("节点表")
        assertTrue(compose.absent("主控对话"))
        tap("全部 3")
        compose.waitForText("扫码配对")
        compose.onNodeWithContentDescription("搜索").performClick()
        // Once search opens its field is the only node that takes text.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("扫码")
        compose.waitUntil(5_000) { compose.absent("主控对话") }
        compose.onNodeWithContentDescription("清除搜索").performClick()
        compose.waitForText("主控对话")
        // Typed after the clear; no feature matches zzz, which brings up the empty-state message.
        field.performTextInput("zzz")
        compose.waitForText("没有符合筛选条件的能力")
        tap("清除筛选")
        compose.waitForText("主控对话")
    }

    @Test
    fun inspectorShowsTheFeatureJumpsAndOpensTheOwner() {
        openFeatures()
        tap("主控对话")
        compose.waitForText("依赖与关联 (1)")
        // Each label comes from f2's entry in FEATURES; the commit abcdef123456 appears cut to its
        // first eight characters.
        for (text in listOf(
            "阻塞 · dep", "等待接口", "证据缺口 (1)", "缺少验证", "负责人", "可发消息",
            "任务与落地证据 (1 任务 · 1 落地 · 1 验证)", "验证通过", "任务 #2 · abcdef12",
        )) compose.onNodeWithText(text).assertExists()
        // The relation jumps to its target feature.
        tap("依赖")
        // f1's summary shows once the inspector has moved to f1.
        compose.waitForText("节点列表")
        assertTrue(compose.absent("依赖与关联 (1)"))
        // Back to the owned feature; its owner card opens the session read-only.
        compose.onNode(hasText("主控对话") and hasClickAction()).performClick()
        tap("查看会话 →")
        // The owner card opens s-w1, the session_id of f2's owner.
        awaitReadOnlySheet("s-w1")
        assertTrue(compose.absent("依赖与关联 (1)"))
    }

    @Test
    fun taskAgentLinkOpensTheSubAgent() {
        openFeatures()
        tap("任务(2)")
        // Task 2's agent link opens the sheet for w1, its agent id, not its session id.
        tap("w1 →")
        awaitReadOnlySheet("w1")
    }

    @Test
    fun gateActionPrefillsTheMasterComposer() {
        openFeatures()
        // Mission 1's halted reason appears on its gate card.
        compose.onNodeWithText("已暂停 · 等待审批").assertExists()
        tap("去主控处理 →")
        // The single composer field must hold exactly the text prefilled from mission 1 and its
        // halt reason.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("主控消息输入框")).fetchSemanticsNodes().singleOrNull()
                ?.config?.getOrNull(SemanticsProperties.EditableText)?.text == "关于 Mission #1（等待审批），请说明当前阻塞并给出恢复建议："
        }
    }

    @Test
    fun missionOpenedFromMasterArrivesSelected() {
        // No openFeatures here: an entry for mission 2 on the starting master screen opens the
        // features section with mission 2 chosen.
        compose.waitForText("#2 后台同步")
        tap("#2 后台同步")
        compose.waitForText("在主控中跟进 →")
        compose.onNodeWithText("#2").assertExists()
        // Mission 2 has no features, so f2's title must not appear at all.
        assertEquals(0, compose.onAllNodesWithText("主控对话").fetchSemanticsNodes().size)
    }

    private companion object {
        /**
         * Mission 1 holds the tree f1 → f2 plus f3, mission 2 is empty and mission 3 holds one
         * planned feature.
         */
        const val FEATURES = """{"missions":[
          {"id":1,"text":"手机客户端","halted":"等待审批","features":[
            {"id":"f1","title":"节点表","summary":"节点列表","state":"live","live":true},
            {"id":"f2","title":"主控对话","parent":"f1","state":"implemented","implemented":true,
             "owner":{"agent_id":"w1","session_id":"s-w1","state":"working"},
             "blocked":{"kind":"dep","reason":"等待接口"},
             "gaps":[{"kind":"gap","objectives":[1],"detail":"缺少验证"}],
             "objective_rows":[{"id":1,"title":"可发消息","status":"open"}],
             "relations":[{"kind":"depends","target":"f1","label":"依赖"}],
             "evidence":{"tasks_total":1,"tasks":[{"id":2,"state":"running","agent_id":"w1"}],
               "landings":[{"task":2,"kind":"landed","commit":"abcdef123456"}],
               "verifications":[{"result":"pass","by":"qa"}]}},
            {"id":"f3","title":"扫码配对","state":"planned"}]},
          {"id":2,"text":"后台同步","features":[]},
          {"id":3,"text":"离线缓存","features":[{"id":"g1","title":"缓存层","state":"planned"}]}]}"""
        /**
         * Mission 1 has two tasks: only task 1 has a report, and only task 2 has an agent and a
         * session.
         */
        const val MISSIONS = """{"missions":[{"id":1,"text":"手机客户端","state":"active","tasks":[
          {"id":2,"agent_id":"w1","session_id":"s-w1","state":"running","task_title":"接入节点表"},
          {"id":1,"state":"landed","task_title":"搭建工程","report":"已完成脚手架"}]},
          {"id":2,"text":"后台同步","state":"active"}]}"""
    }
}
