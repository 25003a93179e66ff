package dev.spawn.android.ui.features

import dev.spawn.android.data.model.BriefingNormalizer
import dev.spawn.android.data.model.FeatureMapNormalizer
import dev.spawn.android.data.model.FleetNormalizer
import dev.spawn.android.data.model.MissionCatalogNormalizer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the feature map rests on: merging missions, stage filters and search, mind-map layout. */
class FeatureRulesTest {
    private fun json(s: String) = Json.parseToJsonElement(s)

    private val map = FeatureMapNormalizer.normalize(
        json(
            """{"missions":[{"id":1,"text":" 特性线 ","features":[
              {"id":"root","title":"Root","state":"live","live":true},
              {"id":"a","parent":"root","title":"Alpha Login","summary":"OAuth flow","state":"verified","verified":true},
              {"id":"b","parent":"root","title":"Beta","state":"implemented","blocked":{"kind":"dep"}},
              {"id":"c","parent":"b","title":"Gamma","state":"planned"},
              {"id":"d","title":"Delta","state":"live","live":true,"verified":true}]}]}""",
        ),
    )
    private val features = map.missions.single().features.associateBy { it.id }

    @Test
    fun buildUnifiedMissionsMergesAndRanks() {
        val digest = FleetNormalizer.normalizeDigest(
            json("""{"digest_text":"d","missions":[{"id":2,"title":" 暂停线 ","halted":"等待审批","open_tasks":1},{"id":1,"title":"摘要标题"}]}"""),
        )
        val catalog = MissionCatalogNormalizer.normalizeMissions(
            json(
                """{"missions":[{"id":3,"text":"目录线","state":"active","tasks":[{"id":9,"state":"running"}]},
                  {"id":4,"text":"已完成","state":"done"},{"id":2,"text":"目录里的暂停线","state":"done"}]}""",
            ),
        )
        val briefing = BriefingNormalizer.normalize(json("""{"missions":[{"id":1,"name":"简报名","progress_pct":10}]}"""))

        val missions = buildUnifiedMissions(map, digest, catalog, briefing)
        // Halted first, then missions with features, then open work; a done catalog mission adds no row.
        assertEquals(listOf(2L, 1L, 3L), missions.map { it.id })
        val (halted, featured, catalogOnly) = missions
        assertEquals(listOf("暂停线", true, "已暂停"), listOf(halted.title, halted.isHalted, halted.progressBadge))
        // A done catalog row still fills in the record of a mission another source lists.
        assertEquals("done", halted.missionRecord?.state)
        // The digest title wins over the feature text; the briefing name is the display title; the
        // feature counts give the progress (live 2 + verified 1 of 5).
        assertEquals(listOf("摘要标题", "简报名", 60), listOf(featured.title, featured.displayTitle, featured.progressPct))
        assertEquals(listOf("目录线", 1, 0), listOf(catalogOnly.title, catalogOnly.openTasks, catalogOnly.progressPct))
        assertEquals(1L, defaultSelectedMissionId(missions))
    }

    @Test
    fun stageFiltersAndSearch() {
        fun matching(filter: FeatureFilter, query: String = "") =
            features.values.filter { matchesFeature(query, filter, it) }.map { it.id }.toSet()
        assertEquals(features.keys, matching(FeatureFilter.ALL))
        assertEquals(setOf("root", "d"), matching(FeatureFilter.LIVE))
        assertEquals(setOf("a"), matching(FeatureFilter.VERIFIED))
        assertEquals(setOf("b"), matching(FeatureFilter.IMPLEMENTED))
        assertEquals(setOf("c"), matching(FeatureFilter.PLANNED))
        assertEquals(setOf("b"), matching(FeatureFilter.BLOCKED))
        assertEquals(setOf("root"), matching(FeatureFilter.LIVE_UNVERIFIED))
        // Title, id and summary match, case-insensitively once the screen lowercases the query.
        assertEquals(setOf("a"), matching(FeatureFilter.ALL, "login"))
        assertEquals(setOf("a"), matching(FeatureFilter.ALL, "oauth"))
        assertEquals(setOf("d"), matching(FeatureFilter.ALL, "d"))
        assertEquals(emptySet<String>(), matching(FeatureFilter.LIVE, "alpha"))
    }

    @Test
    fun mindMapPlacesEveryNode() {
        val mission = map.missions.single()
        val tree = FeatureMapNormalizer.buildTree(mission.features)
        val layout = layoutMindMap(mission, tree, nodeWidth = 100f, nodeHeight = 20f, columnGap = 30f, rowGap = 10f)
        val byId = layout.nodes.associateBy { it.id }
        assertEquals(setOf("mission-1", "root", "a", "b", "c", "d"), byId.keys)
        // The mission is the untappable root; the columns follow the tree depth.
        val root = byId.getValue("mission-1")
        assertEquals(listOf(null, null, "特性线"), listOf(root.feature, root.parentId, root.title))
        assertEquals(listOf(0f, 130f, 260f, 390f), listOf("mission-1", "root", "b", "c").map { byId.getValue(it).rect.left })
        assertEquals(listOf("mission-1", "root", "b"), listOf("root", "b", "c").map { byId.getValue(it).parentId })
        // Leaves take one row each (a, c, d); a parent sits centred on its children; no boxes overlap.
        assertEquals(listOf(10f, 40f, 70f), listOf("a", "c", "d").map { byId.getValue(it).rect.center.y })
        assertEquals(25f, byId.getValue("root").rect.center.y)
        assertEquals(listOf(490f, 80f), listOf(layout.widthPx, layout.heightPx))
        assertTrue(layout.nodes.all { n -> layout.nodes.none { it !== n && it.rect.overlaps(n.rect) } })
        assertEquals(listOf(true, true), listOf(byId.getValue("b").blocked, byId.getValue("root").liveUnverified))
        // Fitting scales down to the padded viewport and centres the map.
        val fit = fitMindMap(layout, 261f, 400f, 8f)
        assertEquals(0.5f, fit.scale)
        assertEquals(listOf(8f, 180f), listOf(fit.offset.x, fit.offset.y))
    }
}
