/*
 * Turns decoded JSON responses into the app's typed models: the fleet board with its agents and
 * health, one session's detail, a command list, a pane capture, a digest and the attention queue.
 * Each public method walks named keys of its input, drops array entries that are not objects or
 * that lack their identifying key, and fills the other gaps with defaults or nulls. Every public
 * method except normalizeCommands throws IllegalArgumentException when the root is not an object.
 * The methods share no state and need no call order; only normalizeFleet uses the private agent
 * and health builders.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

object FleetNormalizer {

    /**
     * Entries that are not objects, or that normalizeAgent rejects, are dropped, so the board can
     * hold fewer agents than the array. A missing health object leaves health null.
     */
    fun normalizeFleet(raw: JsonElement): FleetBoard {
        val root = raw.asObj() ?: throw IllegalArgumentException("Invalid fleet response")
        val agentsRaw = root.arr("agents")
        val agents = agentsRaw.mapNotNull { normalizeAgent(it.asObj() ?: return@mapNotNull null) }

        val health = root.obj("health")?.let { normalizeHealth(it) }
        return FleetBoard(agents = agents, health = health)
    }

    /**
     * Returns null only when session_id is absent. Every other field falls back: agent_id defaults
     * to the session id, and label defaults in turn to agent_id.
     */
    private fun normalizeAgent(a: JsonObject): FleetAgent? {
        val sessionId = a.str("session_id") ?: return null
        val agentId = a.str("agent_id") ?: sessionId

        val activity = a.obj("activity") ?: JsonObject(emptyMap())
        val jobs = activity.arr("jobs").mapNotNull { jel ->
            val j = jel.asObj() ?: return@mapNotNull null
            // Jobs without an id are skipped, and a job without a kind gets the kind job.
            val id = j.str("id") ?: return@mapNotNull null
            BackgroundJob(
                id = id,
                kind = j.str("kind") ?: "job",
                startedAtMs = j.long("started_at_ms"),
                ageMs = j.long("age_ms"),
            )
        }
        val agentActivity = AgentActivity(
            currentTool = activity.str("current_tool"),
            currentToolSummary = activity.str("current_tool_summary"),
            jobs = jobs,
            lastEventName = activity.str("last_event_name"),
            lastEventAtMs = activity.long("last_event_at_ms"),
            turnOpen = activity.bool("turn_open"),
            turnAtMs = activity.long("turn_at_ms"),
            eventCount = activity.long("event_count"),
            toolCalls = activity.long("tool_calls"),
            executions = activity.long("executions"),
        )

        // Kept as its own value because the state fallback below reads it again.
        val judgementObj = a.obj("judgement")
        val judgement = judgementObj?.let { j ->
            val ev = j.obj("evidence")
            AgentJudgement(
                state = FleetState.fromWire(j.str("state")),
                confidence = j.double("confidence"),
                judge = j.str("judge") ?: "rules",
                reason = j.str("reason"),
                ambiguity = j.str("ambiguity"),
                needsHuman = j.double("needs_human"),
                attention = j.bool("attention"),
                attentionReason = j.str("attention_reason"),
                screenTail = ev?.str("screen_tail"),
                task = ev?.str("task"),
            )
        }

        // The top-level state wins, and the judgement's state is used only when the top-level one
        // is missing; if both are absent, fromWire receives null.
        val stateWire = a.str("state") ?: judgementObj?.str("state")
        val state = FleetState.fromWire(stateWire)
        // Example: with no role and the session id session_supervisor, role becomes supervisor
        // and, with no role_rank, the rank is 0. Any other session id gives worker and rank 1. An
        // explicit role_rank is kept even if it disagrees with role.
        val role = a.str("role") ?: if (sessionId == "session_supervisor") "supervisor" else "worker"
        val roleRank = a.int("role_rank") ?: if (role == "supervisor") 0 else 1
        // When the live flag is absent, liveness is inferred from ended_at_ms: an agent with an
        // end time counts as not live, and one without an end time counts as live.
        val liveVal = a.bool("live")
        val endedMs = a.long("ended_at_ms")

        return FleetAgent(
            sessionId = sessionId,
            agentId = agentId,
            role = role,
            roleRank = roleRank,
            engine = a.str("engine"),
            live = liveVal ?: (endedMs == null),
            executionId = a.str("execution_id"),
            startedAtMs = a.long("started_at_ms"),
            endedAtMs = endedMs,
            state = state,
            stateSinceMs = a.long("state_since_ms"),
            attention = a.bool("attention") == true,
            judgedAtMs = a.long("judged_at_ms"),
            label = a.str("label") ?: agentId,
            task = a.str("task"),
            taskTitle = a.str("task_title"),
            missionName = a.str("mission_name"),
            activity = agentActivity,
            judgement = judgement,
        )
    }

    private fun normalizeHealth(h: JsonObject): FleetHealth {
        // Each by_state key is mapped through FleetState.fromWire, and a value that is not an
        // integer primitive counts as 0. If two keys map to the same state, associate keeps the
        // later one.
        val byState = h.obj("by_state")?.let { o ->
            o.entries.associate { (key, value) ->
                FleetState.fromWire(key) to (value.asPrim()?.intOrNull ?: 0)
            }
        } ?: emptyMap()

        val memory = h.obj("memory")?.let {
            val total = it.long("total_bytes")
            val avail = it.long("available_bytes")
            // Memory health needs both byte totals. If either is missing, the whole memory entry
            // is null and is not partly filled.
            if (total == null || avail == null) null
            else MemoryHealth(
                totalBytes = total,
                availableBytes = avail,
                warnBytes = it.long("warn_bytes"),
            )
        }
        val disk = h.arr("disk").mapNotNull { jel ->
            val d = jel.asObj() ?: return@mapNotNull null
            // The label falls back to path and then to disk, while path itself falls back to an
            // empty string. The disk state is read from the nested recorded object.
            DiskHealth(
                label = d.str("label") ?: d.str("path") ?: "disk",
                path = d.str("path") ?: "",
                freeBytes = d.long("free_bytes"),
                warnBytes = d.long("warn_bytes"),
                floorBytes = d.long("floor_bytes"),
                state = d.obj("recorded")?.str("state"),
            )
        }

        // Counts default to 0 when absent, but the ratios, agent hours and intervention counts
        // stay null, so absent data is not shown as zero.
        return FleetHealth(
            generatedAtMs = h.long("generated_at_ms"),
            agentsTotal = h.int("agents_total") ?: 0,
            live = h.int("live") ?: 0,
            byState = byState,
            agentHours24h = h.double("agent_hours_24h"),
            humanPerAgentHour = h.double("human_per_agent_hour"),
            interventions24h = h.int("interventions_24h"),
            memory = memory,
            disk = disk,
        )
    }

    fun normalizeSession(raw: JsonElement): SessionDetail {
        val root = raw.asObj() ?: throw IllegalArgumentException("Invalid session response")
        val stateEl = root["state"]
        val stateObj = stateEl?.asObj()
        val obs = stateObj?.obj("observation")

        // The state may arrive as a bare string or as an object whose observation carries it. A
        // JSON null is also a JsonPrimitive, so it reaches fromWire as null. A state object
        // without an observation gives UNKNOWN.
        val state = when {
            stateEl is JsonPrimitive -> FleetState.fromWire(stateEl.contentOrNull)
            obs != null -> FleetState.fromWire(obs.str("state"))
            else -> FleetState.UNKNOWN
        }

        val executions = root.arr("executions").mapNotNull { el ->
            val e = el.asObj() ?: return@mapNotNull null
            // Executions without an execution_id are dropped because they cannot be identified.
            val executionId = e.str("execution_id") ?: return@mapNotNull null
            SessionExecution(
                executionId = executionId,
                engine = e.str("engine") ?: "",
                startedAtMs = e.long("started_at_ms"),
                endedAtMs = e.long("ended_at_ms"),
                cause = e.str("cause"),
                exitCode = e.int("exit_code"),
                durationMs = e.long("duration_ms"),
                restartOf = e.str("restart_of"),
            )
        }
        // Open tools are kept even without identifiers; they fall back to an empty tool_use_id,
        // the name tool and sessionSeq 0.
        val openTools = root.arr("open_tools").mapNotNull { el ->
            val o = el.asObj() ?: return@mapNotNull null
            OpenTool(
                executionId = o.str("execution_id"),
                toolUseId = o.str("tool_use_id") ?: "",
                toolName = o.str("tool_name") ?: "tool",
                sessionSeq = o.long("session_seq") ?: 0L,
            )
        }
        // The timeline key is read when it holds an array, otherwise events is read; if neither is
        // an array, the timeline is empty.
        val timelineRaw = if (root["timeline"] is JsonArray) root.arr("timeline")
        else if (root["events"] is JsonArray) root.arr("events") else emptyList()
        val timeline = timelineRaw.mapNotNull { el ->
            val e = el.asObj() ?: return@mapNotNull null
            // Events with neither event_id nor id get id 0, so several events can share that id.
            val id = e.long("event_id") ?: e.long("id") ?: 0L
            TimelineEvent(
                eventId = id,
                eventName = e.str("event_name") ?: "event",
                executionId = e.str("execution_id"),
                recordedAtMs = e.long("recorded_at_ms"),
                sessionSeq = e.long("session_seq"),
                source = e.str("source"),
                detail = e.obj("detail") ?: JsonObject(emptyMap()),
            )
        }

        val f = root.obj("freshness")
        // sessionSeq tries the root, then the state object, then freshness.last_session_seq, then
        // 0. For example, a response where only freshness carries 42 yields 42.
        return SessionDetail(
            sessionId = root.str("session_id") ?: "",
            agentId = root.str("agent_id") ?: stateObj?.str("agent_id") ?: "",
            state = state,
            sessionSeq = root.long("session_seq") ?: stateObj?.long("session_seq") ?: f?.long("last_session_seq") ?: 0L,
            executions = executions,
            openTools = openTools,
            lastEventId = f?.long("last_event_id"),
            lastEventAtMs = f?.long("last_event_at_ms"),
            timeline = timeline,
        )
    }

    /**
     * Accepts either a bare array or an object that wraps a commands array. Any other input yields
     * an empty list and does not throw.
     */
    fun normalizeCommands(raw: JsonElement): List<SessionCommand> {
        val rows = when (raw) {
            is JsonArray -> raw
            is JsonObject -> raw.arr("commands")
            else -> emptyList<JsonElement>()
        }
        return rows.mapNotNull { el ->
            val c = el.asObj() ?: return@mapNotNull null
            // The command id comes from command_id, else from id, and a row with neither is
            // dropped.
            val id = c.long("command_id") ?: c.long("id") ?: return@mapNotNull null
            val msg = c.obj("message")
            // acted is read from the message object and is used only to fill the message's outcome
            // fields.
            val acted = msg?.obj("acted")
            SessionCommand(
                commandId = id,
                action = c.str("action") ?: "input",
                principal = c.str("principal"),
                state = c.str("state") ?: "",
                succeeded = c.bool("succeeded"),
                text = c.str("text"),
                error = c.str("error"),
                createdAtMs = c.long("created_at_ms"),
                finishedAtMs = c.long("finished_at_ms"),
                message = msg?.let {
                    // A message without a state counts as recorded and taken defaults to 0.
                    // notTaken is true only when the flag is literally true.
                    CommandMessage(
                        state = it.str("state") ?: "recorded",
                        typedAtMs = it.long("typed_at_ms"),
                        takenAtMs = it.long("taken_at_ms"),
                        answeredAtMs = it.long("answered_at_ms"),
                        taken = it.int("taken") ?: 0,
                        notTaken = it.bool("not_taken") == true,
                        actedOutcome = acted?.str("outcome"),
                        actedWhy = acted?.str("why"),
                    )
                },
            )
        }
    }

    /**
     * live is false unless the response explicitly says true, and missing text becomes an empty
     * string.
     */
    fun normalizePane(raw: JsonElement): SessionPane {
        val o = raw.asObj() ?: throw IllegalArgumentException("Invalid pane response")
        return SessionPane(
            capturedAtMs = o.long("captured_at_ms"),
            live = o.bool("live") == true,
            terminal = o.str("terminal"),
            text = o.str("text") ?: "",
        )
    }

    fun normalizeDigest(raw: JsonElement): DigestSnapshot {
        val root = raw.asObj() ?: throw IllegalArgumentException("Invalid digest response")
        // Unlike the other digest fields, digest_text is required, so a response without it
        // throws.
        val text = root.str("digest_text") ?: throw IllegalArgumentException("Missing digest_text")
        val fleet = root.obj("fleet")
        val stateMap = fleet?.obj("states")

        // Non-integer counts are dropped and the rest are sorted by count, highest first; for
        // example, idle 2 and busy 5 become busy 5, then idle 2. The sort is stable, so ties keep
        // their object order.
        val stateCounts = stateMap?.entries?.mapNotNull { (k, v) ->
            v.asPrim()?.intOrNull?.let { k to it }
        }?.sortedByDescending { it.second } ?: emptyList()

        val nodeLoads = root.arr("nodes").mapNotNull { el ->
            val o = el.asObj() ?: return@mapNotNull null
            val name = o.str("name") ?: return@mapNotNull null
            // toMap keeps the last load for a repeated node name. A node with no load1 is left out
            // of the map.
            o.double("load1")?.let { name to it }
        }.toMap()

        // Missions need a numeric id, and missing title and state become empty strings.
        val missions = root.arr("missions").mapNotNull { el ->
            val o = el.asObj() ?: return@mapNotNull null
            val id = o.long("id") ?: return@mapNotNull null
            DigestMissionRef(
                id = id,
                title = o.str("title") ?: "",
                state = o.str("state") ?: "",
                halted = o.str("halted"),
                openTasks = o.int("open_tasks") ?: 0,
                lastGateReason = o.obj("last_gate_failure")?.str("reason"),
            )
        }

        // Approvals need a string id, and rows without one are skipped.
        val approvals = root.arr("approvals").mapNotNull { el ->
            val o = el.asObj() ?: return@mapNotNull null
            val id = o.str("id") ?: return@mapNotNull null
            DigestApprovalRef(
                id = id,
                kind = o.str("kind") ?: "",
                sessionId = o.str("session_id"),
                label = o.str("label") ?: "",
            )
        }

        // Notes without text are dropped, while a missing at_ms stays null.
        val forOwner = root.arr("for_owner").mapNotNull { el ->
            val o = el.asObj() ?: return@mapNotNull null
            val t = o.str("text") ?: return@mapNotNull null
            DigestNote(text = t, atMs = o.long("at_ms"))
        }

        // Only primitive entries are kept. contentOrNull gives null for JSON null, so nulls and
        // nested values are dropped.
        val warnings = root.arr("warnings").mapNotNull { el ->
            el.asPrim()?.contentOrNull
        }

        // When the fleet object is missing, both the session and live counts fall back to 0.
        return DigestSnapshot(
            generatedAtMs = root.long("generated_at_ms"),
            sessionsCount = fleet?.int("sessions") ?: 0,
            liveCount = fleet?.int("live") ?: 0,
            stateCounts = stateCounts,
            nodeLoads = nodeLoads,
            missions = missions,
            approvals = approvals,
            forOwner = forOwner,
            digestText = text,
            warnings = warnings,
        )
    }

    fun normalizeAttention(raw: JsonElement): AttentionSnapshot {
        val root = raw.asObj() ?: throw IllegalArgumentException("Invalid attention response")
        val pending = root.arr("pending").mapNotNull { el ->
            val o = el.asObj() ?: return@mapNotNull null
            val sessionId = o.str("session_id")
            // An item is keyed by agent_id, else by session_id. For example, an item with only the
            // session id s1 gets agentId s1 and sessionId s1, and an item with neither is dropped.
            val id = o.str("agent_id") ?: sessionId ?: return@mapNotNull null
            AttentionItem(
                agentId = id,
                sessionId = sessionId,
                label = o.str("label") ?: "",
                line = o.str("line") ?: "",
                why = o.str("why"),
                sinceMs = o.long("since_ms"),
            )
        }
        return AttentionSnapshot(
            generatedAtMs = root.long("generated_at_ms"),
            pending = pending,
        )
    }
}
