/*
 * Checks how FeatureMapNormalizer fills defaults into missions, features and evidence, and how
 * buildTree nests features by parent, including cycles, self-parents, dangling parents and
 * duplicate ids.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FeatureMapNormalizerTest {
    private fun normalize(s: String) = FeatureMapNormalizer.normalize(Json.parseToJsonElement(s))

    @Test
    fun featureMap() {
        // The mission without an id and the feature without an id are both dropped; the numeric
        // feature id 2 is kept as the string "2".
        val map = normalize("""{"missions":[{"text":"no id"},{"id":1,"mapping":{"path":"p"},"counts":{"planned":9},
            "unmapped":[{"id":4,"title":"o"}],
            "features":[{"id":"f1","state":"live","tags":[" a ",""]},
              {"id":2,"parent":"f1","blocked":{"kind":"k"},"owner":{"task":5},
               "evidence":{"tasks":[{"id":3,"review":{"accepted":true,"last_gate":{}}}]}},
              {"title":"no id"}]}]}""")
        val m = map.missions.single()
        assertEquals(1L, map.defaultMissionId())
        // With no kind in mapping, mappingKind defaults to "objectives".
        assertEquals(listOf("objectives", "p"), listOf(m.mappingKind, m.mappingPath))
        // planned keeps the 9 given in counts, while features reports the 2 features that survived
        // normalising.
        assertEquals(FeatureCounts(features = 2, planned = 9, implemented = 0, verified = 0, live = 1, blocked = 1, unowned = 0, complete = 0), m.counts)
        assertEquals(4, m.unmapped.single().id)
        val (f1, f2) = m.features
        // A missing title and kind get the defaults shown, and tags are trimmed with blank tags
        // removed.
        assertEquals(listOf("未命名能力", "capability", FeatureState.LIVE, listOf("a")), listOf(f1.title, f1.kind, f1.state, f1.tags))
        // A feature with no state is PLANNED, and an owner with no state reads "unknown".
        assertEquals(listOf("2", FeatureState.PLANNED, "unknown"), listOf(f2.id, f2.state, f2.owner?.state))
        val task = f2.evidence.tasks.single()
        // An empty last_gate still yields a gate, whose verdict is "unknown".
        assertEquals(listOf(true, false, "unknown"), listOf(task.reviewAccepted, task.reviewSentBack, task.lastGate?.verdict))
        // With no total given, tasksTotal counts the listed tasks.
        assertEquals(1, f2.evidence.tasksTotal)

        val root = FeatureMapNormalizer.buildTree(m.features).single()
        assertEquals(listOf("f1", "2"), listOf(root.id, root.children.single().id))
        // The root's branch count includes itself and its child, giving 2, and the child sits at
        // depth 1.
        assertEquals(listOf(2, 1), listOf(root.branchCounts.features, root.children.single().depth))
    }

    @Test
    fun treeKeepsCyclesAndDanglingParents() {
        val features = normalize("""{"missions":[{"id":1,"features":[{"id":"a","parent":"b"},{"id":"b","parent":"a"},
            {"id":"c","parent":"c"},{"id":"d","parent":"zz"},{"id":"a"}]}]}""").missions.single().features
        val roots = FeatureMapNormalizer.buildTree(features)
        // The self-parented c and the d whose parent is missing both become roots. The a/b cycle
        // ends up as a single root a.
        assertEquals(listOf("c", "d", "a"), roots.map { it.id })
        assertEquals(listOf("b"), roots.last().children.map { it.id })
        // An empty feature list yields no roots.
        assertTrue(FeatureMapNormalizer.buildTree(emptyList()).isEmpty())
    }
}
