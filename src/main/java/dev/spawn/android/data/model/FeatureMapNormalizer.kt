/*
 * Converts a decoded JSON feature-map payload into typed value objects, and arranges a list of
 * features into a parent/child tree with counts rolled up per node. Data enters through normalize,
 * which goes from the root to missions, then features, then each feature's evidence. Each nested
 * object goes to a private helper that fills in defaults. Rows that are not objects, or that lack
 * a required key, are dropped through mapNotNull instead of failing the whole payload. buildTree
 * and countFeatures work on Feature lists apart from normalize, and buildTree calls countFeatures
 * once for every node it builds.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Normalizer for the feature map: one tolerant pass that turns the raw feature map envelope into
 * typed [FeatureMap]/[Feature] value objects the Feature Map screen can render directly. Counts
 * are computed here when the payload omits them. Absent fields fall back to safe defaults and
 * malformed rows are skipped.
 */
object FeatureMapNormalizer {
    fun normalize(raw: JsonElement): FeatureMap {
        // A root that is not an object is the only case that throws; every nested problem falls
        // back to a default or drops the row.
        val root = raw.asObj() ?: throw IllegalArgumentException("Invalid feature map response")
        // A missing timestamp becomes 0. The deploy and live_anchor objects share normalizeDeploy,
        // so both end up as the same FeatureDeploy shape.
        return FeatureMap(
            generatedAtMs = root.long("generated_at_ms") ?: 0L,
            deploy = root.obj("deploy")?.let { normalizeDeploy(it) },
            liveAnchor = root.obj("live_anchor")?.let { normalizeDeploy(it) },
            missions = root.arr("missions").mapNotNull { it.asObj()?.let { m -> normalizeMission(m) } },
        )
    }

    private fun normalizeMission(m: JsonObject): FeatureMission? {
        // A mission without a numeric id returns null, and the mapNotNull in normalize removes it
        // from the list.
        val id = m.long("id") ?: return null
        val mapping = m.obj("mapping")
        val counts = m.obj("counts")
        // Features are normalized before the mission is built because every fallback in counts
        // below is derived from this list.
        val features = m.arr("features").mapNotNull { it.asObj()?.let { f -> normalizeFeature(f) } }
        // When the counts object is absent, each total is recomputed from features. For example,
        // three features with states PLANNED, PLANNED and LIVE give features 3, planned 2 and live
        // 1.
        return FeatureMission(
            id = id,
            text = m.strRaw("text").orEmpty(),
            state = m.str("state") ?: "open",
            halted = m.str("halted"),
            baseline = m.str("baseline"),
            mappingKind = mapping?.str("kind") ?: "objectives",
            mappingPath = mapping?.str("path"),
            mappingError = mapping?.str("error"),
            backlogError = m.str("backlog_error"),
            blocker = m.obj("blocker")?.let { normalizeBlocker(it) },
            shippedByDeploy = m.bool("shipped_by_deploy") == true,
            counts = FeatureCounts(
                features = counts?.int("features") ?: features.size,
                planned = counts?.int("planned") ?: features.count { it.state == FeatureState.PLANNED },
                implemented = counts?.int("implemented") ?: features.count { it.state == FeatureState.IMPLEMENTED },
                verified = counts?.int("verified") ?: features.count { it.state == FeatureState.VERIFIED },
                live = counts?.int("live") ?: features.count { it.state == FeatureState.LIVE },
                blocked = counts?.int("blocked") ?: features.count { it.blocked != null },
                unowned = counts?.int("unowned") ?: features.count { it.unowned },
                complete = counts?.int("complete") ?: features.count { it.complete },
            ),
            features = features,
            unmapped = m.arr("unmapped").mapNotNull { el ->
                val o = el.asObj() ?: return@mapNotNull null
                // An unmapped row takes its id from "objective" first and falls back to "id".
                // Objective rows inside a feature read only "id".
                FeatureObjective(
                    id = o.int("objective") ?: o.int("id"),
                    title = o.str("title"),
                    status = o.str("status"),
                )
            },
        )
    }

    private fun normalizeFeature(f: JsonObject): Feature? {
        // The string id is the one required field. Without it the feature is skipped, so it never
        // reaches buildTree.
        val id = f.strRaw("id") ?: return null
        // An empty object stands in for missing evidence, so the tasks, landings and verifications
        // lookups below all run unchanged and give empty lists.
        val evidence = f.obj("evidence") ?: JsonObject(emptyMap())
        val tasks = evidence.arr("tasks").mapNotNull { el ->
            val t = el.asObj() ?: return@mapNotNull null
            val review = t.obj("review")
            // The review flags use == true, so they are true only for an explicit true. A missing
            // review object or a missing key reads as false.
            FeatureTask(
                id = t.long("id"),
                state = t.str("state") ?: "unknown",
                kind = t.str("kind"),
                agentId = t.str("agent_id"),
                sessionId = t.str("session_id"),
                objective = t.int("objective"),
                revisions = t.int("revisions") ?: 0,
                updatedAtMs = t.long("updated_at_ms"),
                reviewAccepted = review?.bool("accepted") == true,
                reviewSentBack = review?.bool("sent_back") == true,
                reviewNote = review?.str("note"),
                lastGate = review?.obj("last_gate")?.let { normalizeGate(it) },
            )
        }
        // Landings default their kind to "landed". Objective, task, time and commit stay null when
        // absent.
        val landings = evidence.arr("landings").mapNotNull { el ->
            val l = el.asObj() ?: return@mapNotNull null
            FeatureLanding(
                objective = l.int("objective"),
                task = l.long("task"),
                kind = l.str("kind") ?: "landed",
                atMs = l.long("at_ms"),
                commit = l.str("commit"),
            )
        }
        // Verifications with no result get "none", which keeps the field non-null for rendering.
        val verifications = evidence.arr("verifications").mapNotNull { el ->
            val v = el.asObj() ?: return@mapNotNull null
            FeatureVerification(
                objective = v.int("objective"),
                result = v.str("result") ?: "none",
                by = v.str("by"),
                how = v.str("how"),
                atMs = v.long("at_ms"),
            )
        }
        // Features without a title get a fixed fallback title, and a missing kind becomes
        // "capability".
        return Feature(
            id = id,
            title = f.str("title") ?: "未命名能力",
            summary = f.str("summary"),
            parent = f.str("parent"),
            kind = f.str("kind") ?: "capability",
            tags = f.arr("tags").mapNotNull { it.asPrim()?.contentOrNull?.trim()?.takeIf { s -> s.isNotEmpty() } },
            files = f.arr("files").mapNotNull { it.asPrim()?.contentOrNull?.trim()?.takeIf { s -> s.isNotEmpty() } },
            relations = f.arr("relations").mapNotNull { el ->
                val r = el.asObj() ?: return@mapNotNull null
                // A relation needs both kind and target. A row missing either is dropped instead
                // of producing an edge with no endpoint.
                val kind = r.str("kind") ?: return@mapNotNull null
                val target = r.str("target") ?: return@mapNotNull null
                FeatureRelation(kind = kind, target = target, label = r.str("label"))
            },
            state = FeatureState.fromWire(f.str("state")),
            planned = f.bool("planned") == true,
            implemented = f.bool("implemented") == true,
            verified = f.bool("verified") == true,
            live = f.bool("live") == true,
            complete = f.bool("complete") == true,
            objectives = f.arr("objectives").mapNotNull { it.asPrim()?.intOrNull },
            objectiveRows = f.arr("objective_rows").mapNotNull { el ->
                val o = el.asObj() ?: return@mapNotNull null
                // These rows are built from "objective_rows" and are separate from the plain
                // integer list in "objectives" above.
                FeatureObjective(id = o.int("id"), title = o.str("title"), status = o.str("status"))
            },
            sources = f.arr("sources").mapNotNull { el ->
                val s = el.asObj() ?: return@mapNotNull null
                // A source with no ref gets an empty string, and a missing kind defaults to
                // "link".
                FeatureSource(
                    kind = s.str("kind") ?: "link",
                    ref = s.strRaw("ref").orEmpty(),
                    url = s.str("url"),
                    title = s.str("title"),
                    native = s.bool("native") == true,
                    linked = s.bool("linked") == true,
                )
            },
            owner = normalizeOwner(f.obj("owner")),
            lastOwner = normalizeOwner(f.obj("last_owner")),
            unowned = f.bool("unowned") == true,
            blocked = normalizeBlocker(f.obj("blocked")),
            gaps = f.arr("gaps").mapNotNull { el ->
                val g = el.asObj() ?: return@mapNotNull null
                // Gaps default their kind to "gap", and their objective list keeps only the
                // entries that parse as integers.
                FeatureGap(
                    kind = g.str("kind") ?: "gap",
                    objectives = g.arr("objectives").mapNotNull { it.asPrim()?.intOrNull },
                    detail = g.str("detail"),
                )
            },
            evidence = FeatureEvidence(
                tasksTotal = evidence.int("tasks_total") ?: tasks.size,
                tasks = tasks,
                landings = landings,
                verifications = verifications,
                deploy = normalizeDeploy(evidence.obj("deploy")),
                lastDeploy = normalizeDeploy(evidence.obj("last_deploy")),
                newestLandingAtMs = evidence.long("newest_landing_at_ms"),
            ),
        )
    }

    /**
     * Builds a review gate, with the verdict defaulting to "unknown" when absent.
     */
    private fun normalizeGate(g: JsonObject): FeatureGate = FeatureGate(
        verdict = g.str("verdict") ?: "unknown",
        reason = g.str("reason"),
        atMs = g.long("at_ms"),
    )

    /**
     * Takes a nullable object so callers can pass an optional lookup straight in and get null back
     * for a missing deploy.
     */
    private fun normalizeDeploy(d: JsonObject?): FeatureDeploy? {
        d ?: return null
        return FeatureDeploy(
            event = d.long("event"),
            atMs = d.long("at_ms"),
            ok = d.bool("ok") == true,
            head = d.str("head"),
            by = d.str("by"),
            reason = d.str("reason"),
        )
    }

    /**
     * A blocker without a kind returns null. That feature then counts as not blocked in
     * countFeatures and in the mission-level blocked fallback.
     */
    private fun normalizeBlocker(b: JsonObject?): FeatureBlocker? {
        b ?: return null
        val kind = b.str("kind") ?: return null
        return FeatureBlocker(
            kind = kind,
            reason = b.str("reason"),
            event = b.long("event"),
            atMs = b.long("at_ms"),
            task = b.long("task"),
            agentId = b.str("agent_id"),
            sessionId = b.str("session_id"),
            scenario = b.str("scenario"),
        )
    }

    /**
     * A missing owner object gives null. A present owner with no state gets "unknown".
     */
    private fun normalizeOwner(o: JsonObject?): FeatureOwner? {
        o ?: return null
        return FeatureOwner(
            task = o.long("task"),
            agentId = o.str("agent_id"),
            sessionId = o.str("session_id"),
            kind = o.str("kind"),
            state = o.str("state") ?: "unknown",
            sinceMs = o.long("since_ms"),
        )
    }

    /**
     * A feature attaches under its `parent` if that capability is also present as a [Feature] in
     * this map; anything else — no parent, a self-reference, or a dangling id — is promoted to a
     * root rather than silently disappearing. Duplicate ids keep their first occurrence.
     * `visibleIds` records every id actually placed so the orphan pass below can catch any node a
     * malformed payload's parent cycle would otherwise have stranded, instead of losing whole
     * subtrees.
     */
    fun buildTree(features: List<Feature>): List<FeatureTreeNode> {
        // Returns early on empty input, so every later step can assume at least one feature.
        if (features.isEmpty()) return emptyList()
        // LinkedHashMap keeps input order, so roots and orphans come out in the order the features
        // arrived.
        val byId = LinkedHashMap<String, Feature>(features.size)
        for (feature in features) {
            if (!byId.containsKey(feature.id)) byId[feature.id] = feature
        }
        // The null key collects every feature that ends up as a root.
        val childrenByParent = HashMap<String?, MutableList<Feature>>()
        for (feature in byId.values) {
            // If feature "a" names parent "zz" and "zz" is not in the map, the parent becomes null
            // and "a" is grouped as a root. The same happens when "a" names itself.
            val parent = feature.parent?.takeIf { it != feature.id && byId.containsKey(it) }
            childrenByParent.getOrPut(parent) { mutableListOf() } += feature
        }
        val visibleIds = HashSet<String>()

        // buildNode returns null for an id that is already placed. This stops recursion through a
        // parent cycle and prevents a node from appearing twice.
        fun buildNode(feature: Feature, depth: Int): FeatureTreeNode? {
            if (!visibleIds.add(feature.id)) return null
            val children = childrenByParent[feature.id].orEmpty()
                .mapNotNull { buildNode(it, depth + 1) }
            // The node's counts cover itself plus every descendant. For example, a leaf gives
            // features 1, and a parent with two leaf children gives features 3.
            val allFeatures = listOf(feature) + children.flatMap(::collectFeatures)
            // Depth starts at 0 for roots and grows by one for each level of recursion.
            return FeatureTreeNode(feature.id, feature.title, feature, children, depth, countFeatures(allFeatures))
        }

        // Roots are built first, so every feature reachable from a real root is marked visible
        // before the orphan pass runs.
        val roots = childrenByParent[null].orEmpty().mapNotNull { buildNode(it, 0) }
        // Anything still unvisited here is a feature whose parent chain never reaches a true root
        // (a parent cycle); it is promoted to a root of its own.
        val orphans = byId.values.filterNot { visibleIds.contains(it.id) }.mapNotNull { buildNode(it, 0) }
        // In a cycle A→B→A, the orphan pass builds A at depth 0 with B below it. B was also listed
        // as unvisited, but buildNode then returns null for B, so each cycle yields a single root.
        return roots + orphans
    }

    /**
     * Flattens a subtree into a pre-order list of features, skipping any node whose feature is
     * null. buildNode uses it to gather descendants for counting.
     */
    private fun collectFeatures(node: FeatureTreeNode): List<Feature> {
        val out = mutableListOf<Feature>()
        fun walk(n: FeatureTreeNode) {
            n.feature?.let { out += it }
            n.children.forEach(::walk)
        }
        walk(node)
        return out
    }

    /**
     * `blocked`, `unowned` and `complete` are counted independently of `state`. For that reason
     * the counts can overlap and need not sum to `features`.
     */
    fun countFeatures(list: List<Feature>): FeatureCounts = FeatureCounts(
        features = list.size,
        planned = list.count { it.state == FeatureState.PLANNED },
        implemented = list.count { it.state == FeatureState.IMPLEMENTED },
        verified = list.count { it.state == FeatureState.VERIFIED },
        live = list.count { it.state == FeatureState.LIVE },
        blocked = list.count { it.blocked != null },
        unowned = list.count { it.unowned },
        complete = list.count { it.complete },
    )
}
