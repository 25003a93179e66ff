/*
 * Robolectric UI tests drive the 主控 tab of MainActivity against a FakeSpawnServer and assert on
 * the text the screen renders. The RuleChain starts the server first. Next, a TestWatcher installs
 * per-test canned answers and selects the server in the app context. The compose rule then
 * launches the activity, so the very first requests already see those answers. Helpers find the
 * composer by content description, type into it, pick a send mode from its menu and press send.
 * The tests then inspect both the UI receipts and the POST bodies the server recorded.
 */
package dev.spawn.android.ui.master

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import dev.spawn.android.MainActivity
import dev.spawn.android.testing.FakeSpawnServer
import dev.spawn.android.testing.absent
import dev.spawn.android.testing.waitForText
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

/** The 主控 tab of MainActivity against the fake server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class MasterScreenTest {
    /**
     * Chained as the outermost rule, so it is running before any override is set or the activity
     * makes a request.
     */
    private val server = FakeSpawnServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    // Answers a test needs from the first request are set before the activity starts.
    private val arrange = object : TestWatcher() {
        // Keyed on the test method name. Overrides must be in place here because the activity only
        // starts inside the compose rule, after this watcher. For readsTheMasterSession, the
        // briefing fixture has its closing brace cut off and a recent_outcomes array spliced in.
        override fun starting(description: Description) {
            when (description.methodName) {
                "readsTheMasterSession" -> server.override(
                    "/api/briefing.json", 200,
                    FakeSpawnServer.fixture("briefing").trimEnd().removeSuffix("}") +
                        ""","recent_outcomes":[{"title":"节点表上线","impact":"手机可看节点","at_label":"昨天"}]}""",
                )
                "composerFollowsTheWriteProbe" -> {
                    // The 1.5 s delay keeps the probe unanswered long enough for the test to see
                    // the probing message before the read-only answer arrives.
                    server.override(
                        MESSAGE, 200, """{"writable":false,"error":"SPAWN_HUMAN database url is not set"}""", delayMs = 1_500,
                    )
                    // No ready event: the stream's own probe would otherwise answer (read-only) after the retry.
                    server.streamEvents = ""
                }
                "byteCounterAndLimit" -> server.override(MESSAGE, 200, """{"writable":true,"max_text_bytes":30}""")
            }
            // Runs for every test, including those with no override, so the app always talks to
            // this server.
            server.selectIn(ApplicationProvider.getApplicationContext())
        }
    }

    /**
     * Order matters: server, then arrange, then compose. Swapping arrange and compose would start
     * the activity before the overrides exist.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(arrange).around(compose)

    /**
     * A getter, so each use re-queries the current semantics tree instead of holding a stale node.
     */
    private val field get() = compose.onNode(hasContentDescription("主控消息输入框"))
    private val sendButton get() = compose.onNode(hasContentDescription("发送至主控") and hasClickAction())

    /**
     * The write probe also POSTs to the message endpoint, so bodies containing "probe" are
     * removed. Bodies are read through clone() because this is called several times over the same
     * recorded requests.
     */
    private fun messages() = server.requestsTo(MESSAGE, "POST").map { it.body.clone().readUtf8() }.filterNot { "\"probe\"" in it }

    /**
     * The input field only exists once the composer is writable, so its presence is the signal;
     * the wait allows 10 s for the probe.
     */
    private fun awaitWritable() = compose.waitUntil(10_000) {
        compose.onAllNodes(hasContentDescription("主控消息输入框")).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * With a null mode the menu is not touched, so the message goes out in whatever mode the
     * screen currently has.
     */
    private fun send(text: String, mode: String? = null) {
        awaitWritable()
        field.performTextReplacement(text)
        if (mode != null) {
            compose.onNode(hasContentDescription("切换主控发送模式")).performClick()
            compose.onNodeWithText(mode).performClick()
        }
        sendButton.performClick()
    }

    @Test
    fun readsTheMasterSession() {
        // Session card, then the brief: digest, decisions and owner actions, missions, recent outcomes.
        compose.waitForText("主控会话")
        compose.onNodeWithText("运行中").assertExists()
        compose.waitForText("两个 agent 在推进手机客户端")
        compose.waitForText("2 个 agent 在线")
        compose.onNodeWithText("是否合并节点表").assertExists()
        compose.onNodeWithText("1 项历史/活跃会话需关注").assertExists()
        compose.waitForText("#1 手机客户端")
        compose.onNodeWithText("节点表上线 · 手机可看节点 · 昨天").assertExists()
        // Focused feed: the human command and the acted message; tool and system events fold.
        compose.waitForText("合并节点表")
        compose.onNodeWithText("确认回执: done (已合并)").assertExists()
        assertTrue(compose.absent("Bash: git status"))
        // The fold label counts the hidden items and the tools among them; tapping it reveals the
        // Bash line that was absent.
        compose.onNodeWithText("已折叠 1 项 · 工具 1 · 展开").performClick()
        compose.onNodeWithText("Bash: git status").assertExists()
        // Under 全量 the system event shows and no fold label remains.
        compose.onNodeWithText("全量").performClick()
        compose.onNodeWithText("启动执行 (claude)").assertExists()
        assertTrue(compose.absent("已折叠", substring = true))
        // The terminal pane, and back.
        compose.onNode(hasText("终端") and hasClickAction()).performClick()
        compose.waitForText("On branch main", substring = true)
        // Index 0 because more than one clickable node carries 时间线.
        compose.onAllNodes(hasText("时间线") and hasClickAction())[0].performClick()
        compose.waitForText("确认回执: done (已合并)")
    }

    @Test
    fun composerFollowsTheWriteProbe() {
        compose.waitForText("正在探测主控写入权限…")
        // The fake server answers writable:false with an error, which the screen shows as
        // write-disabled.
        compose.waitForText("主控写入未开启")
        // With the override cleared, the server's default answer makes the composer writable on
        // the retry.
        server.clearOverride(MESSAGE)
        compose.onNode(hasText("重试") and hasClickAction()).performClick()
        awaitWritable()
        // At least the first probe and the retried one reached the server.
        assertTrue(server.requestsTo(MESSAGE, "POST").size >= 2)
    }

    @Test
    fun sendsInEachModeAndRestartAsksFirst() {
        send("第一条")
        // The receipt numbers 101, 102 and 103 come from the fake server's answers, in send order.
        compose.waitForText("已送达主控 #101")
        send("第二条", "Steer")
        compose.waitForText("已送达主控 #102")
        send("第三条", "Queue")
        compose.waitForText("已送达主控 #103")
        // Restart waits for the confirmation; cancelling keeps the draft and sends nothing.
        send("重启吧", "Restart")
        compose.onNodeWithText("确认重启主控并发送指令？").assertExists()
        compose.onNodeWithText("取消").performClick()
        // Still three: the Restart send was held by the dialog and cancelling sent nothing.
        assertEquals(3, messages().size)
        // Pressing send again reopens the confirmation with the kept draft; confirming sends it as
        // #104.
        sendButton.performClick()
        compose.onNodeWithText("确认重启").performClick()
        compose.waitForText("已送达主控 #104")
        // Each body's mode and text are pulled out with regexes. The first send, made without
        // choosing a mode, goes out as "auto".
        assertEquals(
            listOf("auto" to "第一条", "steer" to "第二条", "queue" to "第三条", "restart" to "重启吧"),
            messages().map { Regex("\"mode\":\"(\\w+)\"").find(it)!!.groupValues[1] to Regex("\"text\":\"([^\"]+)\"").find(it)!!.groupValues[1] },
        )
        // The other receipts MasterCodec names.
        server.override(MESSAGE, 202, """{"command_id":9,"woke":true,"replayed":false}""")
        // A 202 with woke true yields the auto-wake receipt carrying the returned command id.
        send("唤醒", "Auto")
        compose.waitForText("已自动唤醒主控并下发 #9")
        // replayed true yields the deduplicated-receipt text instead, for the same id.
        server.override(MESSAGE, 202, """{"command_id":9,"woke":false,"replayed":true}""")
        send("重放")
        compose.waitForText("已去重接收 #9")
    }

    @Test
    fun sentTextShowsInTheFeedAfterTheRefresh() {
        awaitWritable()
        compose.waitForText("合并节点表")
        // The commands list now holds the sent text as #101, so the feed refresh that follows the
        // send shows it as a row.
        server.override(
            "/api/sessions/session_supervisor/commands", 200,
            """{"commands":[{"command_id":101,"action":"input","principal":"human","state":"done","text":"汇报进展","created_at_ms":1700000009000}]}""",
        )
        send("汇报进展")
        compose.waitForText("已送达主控 #101")
        // Feed rows read "#id · action · state".
        compose.waitForText("#101 · input · done")
    }

    @Test
    fun refusedMessageGivesARefusedReceiptThatCanBeDismissed() {
        awaitWritable()
        // A 400 becomes a refused receipt that quotes the status and the server's error text.
        server.override(MESSAGE, 400, """{"error":"unknown mode"}""")
        send("请拒绝")
        compose.waitForText("被拒绝 (400): unknown mode")
        compose.onNode(hasText("关闭") and hasClickAction()).performClick()
        compose.waitUntil(5_000) { compose.absent("被拒绝 (400): unknown mode") }
    }

    @Test
    fun failedMessageStaysInTheOutboxToRetryOrDiscard() {
        awaitWritable()
        // A 503 keeps the message in the outbox with retry and discard buttons and shows the
        // server's error.
        server.override(MESSAGE, 503, """{"error":"busy"}""")
        send("稍后再发")
        compose.waitForText("立即重试")
        compose.waitForText("busy")
        server.clearOverride(MESSAGE)
        compose.onNode(hasText("立即重试") and hasClickAction()).performClick()
        // The retry goes out after the override is cleared, so it is delivered and the outbox
        // entry disappears.
        compose.waitForText("已送达主控", substring = true)
        compose.waitUntil(5_000) { compose.absent("立即重试") }

        server.override(MESSAGE, 503, """{"error":"busy"}""")
        send("不要了")
        compose.waitForText("立即重试")
        compose.onNode(hasText("丢弃") and hasClickAction()).performClick()
        compose.waitUntil(5_000) { compose.absent("立即重试") }
        // Only the failed first attempt reached the server; discarding sends nothing more.
        assertEquals(1, messages().count { "不要了" in it })
    }

    @Test
    fun emptyTextIsNotSent() {
        awaitWritable()
        // Send stays disabled for an empty or blank field. The IME action still runs validation
        // and shows the empty-text error.
        sendButton.assertIsNotEnabled()
        field.performTextInput("   ")
        sendButton.assertIsNotEnabled()
        field.performImeAction()
        compose.waitForText("消息不能为空")
        field.performTextReplacement("好")
        sendButton.assertIsEnabled()
        // Neither path posted a message.
        assertTrue(messages().isEmpty())
    }

    @Test
    fun byteCounterAndLimit() {
        // The server caps text at 30 bytes. Seven 3-byte characters make 21 bytes, exactly 70 %,
        // so the counter stays hidden and the threshold is strictly above.
        awaitWritable()
        // The counter shows above 70% of the limit (21 of 30 bytes); each of these characters is 3 bytes.
        field.performTextReplacement("一二三四五六七")
        assertTrue(compose.absent("21/30"))
        field.performTextReplacement("一二三四五六七八九十百")
        // Eleven characters make 33 bytes, over the cap, so the counter reads 33/30 and send is
        // refused with the limit message.
        compose.onNodeWithText("33/30").assertExists()
        sendButton.performClick()
        compose.waitForText("消息长度超过 30 字节上限")
        assertTrue(messages().isEmpty())
    }

    @Test
    fun ownerDecisionPrefillsTheComposer() {
        awaitWritable()
        compose.waitForText("是否合并节点表")
        // The first 去处理 belongs to the owner decision and fills the composer with 合并节点表.
        compose.onAllNodes(hasText("去处理") and hasClickAction())[0].performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasContentDescription("主控消息输入框") and hasText("合并节点表")).fetchSemanticsNodes().isNotEmpty()
        }
        // An owner action (from attention) prefills its own prompt.
        compose.onAllNodes(hasText("去处理") and hasClickAction())[1].performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasContentDescription("主控消息输入框") and hasText("请汇总当前", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun linksOpenTheOverviewTab() {
        // Each link leaves for another tab; backToMaster returns before the next link is tried.
        compose.waitForText("节点 1/2 在线 →")
        compose.onNodeWithText("节点 1/2 在线 →").performClick()
        compose.waitForText("beta")
        backToMaster()
        compose.onNodeWithText("功能地图 →").performClick()
        compose.waitForText("主控对话")
        backToMaster()
        compose.onNodeWithText("任务 #1 →").performClick()
        compose.waitForText("主控对话")
    }

    /**
     * Index 0 because several clickable nodes contain 主控. Waiting for the brief heading ensures
     * the tab has actually switched back.
     */
    private fun backToMaster() {
        compose.onAllNodes(hasText("主控") and hasClickAction())[0].performClick()
        compose.waitForText("主控简报")
    }

    /**
     * The master message endpoint, used both for sends and for the write probe.
     */
    private companion object {
        const val MESSAGE = "/api/master/message"
    }
}
