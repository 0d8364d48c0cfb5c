package com.zalsatra.agent.cloud

import android.content.Context
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.http.StatusPayloads
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.swarm.SwarmMeshRouter
import com.zalsatra.agent.video.VideoPipeline
import com.zalsatra.agent.video.WhipPublisher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Mission Control cloud relay: registers the device, pushes live state, pushes
 * telemetry over MQTT, and polls + executes remote commands in one throttled loop.
 */
class CloudRelay(
    private val context: Context,
    private val scope: CoroutineScope,
    private val router: MavlinkRouter,
    private val whip: WhipPublisher? = null,
    video: VideoPipeline? = null,
) {
    private var job: Job? = null
    private var mqtt: MqttLink? = null
    private val executor = CloudCommandExecutor(router, context, video)
    private val seenJobs = ArrayDeque<String>(64)

    private var commandSinkWirer: ((MqttLink) -> Unit)? = null

    // Mesh router; when set, the full status is also sent over the mesh.
    var meshRouter: SwarmMeshRouter? = null

    /**
     * Both a non-disabled mode and a non-empty URL are required.
     */
    val enabled: Boolean
        get() = AgentConfig.getString("server.mode", "disabled") != "disabled" &&
            AgentConfig.getString("server.convex_url").isNotEmpty()

    fun start() {
        if (!enabled) {
            LogStore.info("cloud", "cloud relay disabled (server.mode=disabled)")
            return
        }
        val client = ConvexClient(AgentConfig.getString("server.convex_url"))

        job = scope.launch { runLoop(client) }

        // Real-time command ingestion + demand push over MQTT. The
        // sink is wired to whichever MqttLink is current — the relay loop
        // may rebuild the link, so the callbacks are cached and re-bound
        // on every rebuild. Commands reuse the Convex ack path; demand
        // pushes update the WHIP publisher immediately.
        val wireSinks: (MqttLink?) -> Unit = { link: MqttLink? ->
            link?.commandSink = { payload ->
                scope.launch {
                    // A payload that is not a JSON object is silently dropped.
                    val obj = runCatching { Json.parseToJsonElement(payload).jsonObject }.getOrNull()
                    if (obj != null) executeAndAck(client, obj)
                }
            }
            link?.demandSink = { payload ->
                whip?.let { publisher ->
                    scope.launch {
                        try {
                            val obj = Json.parseToJsonElement(payload).jsonObject
                            val feeds = obj["feeds"]?.jsonArray
                                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet() ?: emptySet()
                            val whipBase = (obj["whipBase"] as? JsonPrimitive)?.contentOrNull
                            publisher.update(feeds, whipBase)
                        } catch (t: Throwable) {
                            LogStore.warn("cloud", "demand push parse failed: ${t.message}")
                        }
                    }
                }
            }
        }
        // Kept so the run loop can bind the same command and demand callbacks to a link it
        // rebuilds.
        commandSinkWirer = wireSinks
        val mqttUrl = AgentConfig.getString("server.mqtt_url")
        if (mqttUrl.isNotEmpty()) {
            // The link is built asynchronously. Until it is assigned, mqtt is null, so the loop
            // treats the broker as down and pushes status every tick.
            val owner = job
            scope.launch {
                // Prefer a minted device token for broker auth; fall back to the apiKey.
                val mqttToken = runCatching { client.mintMqttToken() }.getOrNull()
                LogStore.info("mqtt", if (mqttToken != null) "using device JWT for broker auth" else "no token route; using apiKey via broker hook")
                // Stopped or restarted while the token was minted: this relay's link is no longer wanted.
                // Held against stop(), so a stop can't fall between the check and the assignment.
                synchronized(this@CloudRelay) {
                    if (job !== owner) return@launch
                    val link = MqttLink(mqttUrl, router, mqttToken ?: AgentIdentity.apiKey)
                    wireSinks(link)
                    link.start()
                    mqtt = link
                }
            }
        }
        ServiceRegistry.markRunning("zalsatra-cloud")
    }

    suspend fun restart() {
        // Stop before start, so start reads the current config and never leaves two loops running.
        // Config changes restart it from parallel coroutines, so one restart runs at a time.
        synchronized(this) { stop(); start() }
    }

    @Synchronized
    fun stop() {
        job?.cancel(); job = null
        mqtt?.stop(); mqtt = null
        ServiceRegistry.markStopped("zalsatra-cloud")
    }

    private suspend fun runLoop(client: ConvexClient) {
        var tick = 0
        var mqttDownTicks = 0
        while (scope.isActive) {
            // Reset on every pass of the outer loop, so each re-registration logs its first
            // response once.
            var logged = false
            // Phase 1: keep polling register until Mission Control claims us.
            // The response may already report the device as claimed
            // (autoMatched / alreadyClaimed).
            while (scope.isActive && !AgentIdentity.cloudClaimed) {
                val resp = client.register(context)
                if (resp != null) {
                    AgentIdentity.cloudRegistered = true
                    (resp["claimUrl"] as? JsonPrimitive)?.contentOrNull?.let { AgentState.claimUrl = it }
                    val autoClaimed = resp["autoMatched"]?.jsonPrimitive?.booleanOrNull == true ||
                        resp["alreadyClaimed"]?.jsonPrimitive?.booleanOrNull == true
                    if (autoClaimed) {
                        AgentIdentity.cloudClaimed = true
                        LogStore.info("cloud", "device claimed by owner: $resp")
                    } else if (!logged) {
                        logged = true
                        LogStore.info("cloud", "registered with relay: $resp")
                    }
                }
                // No delay once claimed, so a claim from the register response moves straight to
                // phase 2.
                if (!AgentIdentity.cloudClaimed) delay(5_000)
            }
            // Phase 2: claimed — push status/telemetry and run commands.
            tick = 0
            mqttDownTicks = 0
            while (scope.isActive && AgentIdentity.cloudClaimed) {
                // The flag is read and cleared before the push, so a change flagged during the
                // push is kept for the next tick.
                val dirty = AgentState.statusDirty
                if (dirty) AgentState.statusDirty = false
                // Over MQTT the Convex status push is a low-frequency
                // baseline (every 6th tick) that also supplies video demand
                // and org config. Without a broker it runs every tick.
                val mqttUp = mqtt?.connectedNow == true
                // Tick 0 always passes, so a fresh claim or rebuilt loop pushes status at once.
                // With 5 s ticks, every 6th tick is roughly every 30 s.
                if (dirty || !mqttUp || tick % 6 == 0) {
                    val statusResp = client.pushStatus(context, router)
                    if (statusResp != null) {
                        applyVideoDemand(statusResp)
                        applyOrgConfig(statusResp)
                    }
                    // Mirror the same full status across the mesh.
                    runCatching {
                        // A mesh send failure is swallowed so it cannot stop the relay loop.
                        meshRouter?.send("status", StatusPayloads.fullStatus(context, router).toString())
                    }
                }
                // Leaves for phase 1 as soon as the claim flag is cleared, before commands are
                // polled or telemetry is published.
                if (!AgentIdentity.cloudClaimed) break // revoked: re-register
                // Commands are polled every tick while the broker is down. While it is up they
                // arrive over MQTT, and polling only runs on every 12th tick (about once a minute
                // at 5 s ticks) as a backstop.
                if (!(mqtt?.connectedNow == true && tick % 12 != 0)) handleCommands(client)
                publishMqttTelemetry(tick, forceStatus = dirty)
                MqttLink.updateConnected(mqtt)
                // Self-heal a dead MQTT link: after 24 consecutive down ticks
                // (~2 min) rebuild it with a freshly minted token.
                val link = mqtt
                if (link != null && !link.connectedNow) {
                    // 24 ticks of up to 5 s is about 2 min. Ticks cut short by a dirty flag make
                    // it sooner. Only counts while a link exists.
                    if (++mqttDownTicks >= 24) {
                        mqttDownTicks = 0
                        LogStore.warn("mqtt", "link down 2 min; rebuilding with fresh credential")
                        runCatching { link.stop() }
                        val t = runCatching { client.mintMqttToken() }.getOrNull()
                        val fresh = MqttLink(AgentConfig.getString("server.mqtt_url"), router, t ?: AgentIdentity.apiKey)
                        // The cached callbacks are bound to the new link before it starts, so no
                        // command or demand push is missed on it.
                        commandSinkWirer?.invoke(fresh)
                        fresh.start()
                        mqtt = fresh
                    }
                } else mqttDownTicks = 0
                tick++
                // Sleep up to ~5 s, but wake early when the status is flagged
                // dirty so it's acted on immediately.
                var slept = 0L
                // Checks the flag every 250 ms for at most 20 rounds (5 s). If the flag is already
                // set, the loop does not sleep at all.
                while (slept < 5_000 && !AgentState.statusDirty) {
                    delay(250)
                    slept += 250
                }
            }
            if (scope.isActive) LogStore.info("cloud", "cloud claim revoked; re-registering a fresh code")
        }
    }

    /**
     * Adopt the org config (id, secret key and previous key) from a status response.
     * Skipped when orgId or the secret key is absent, so a config already held is never wiped.
     */
    private fun applyOrgConfig(resp: JsonObject) {
        val orgId = (resp["orgId"] as? JsonPrimitive)?.contentOrNull ?: return
        val key = (resp["orgSecretKey"] as? JsonPrimitive)?.contentOrNull ?: return
        // An absent previous key clears any stale one.
        val keyPrev = (resp["orgSecretKeyPrev"] as? JsonPrimitive)?.contentOrNull ?: ""
        if (AgentConfig.getString("org.id") != orgId) {
            AgentConfig.set("org.id", JsonPrimitive(orgId))
            LogStore.info("cloud", "org config adopted: $orgId")
        }
        if (AgentConfig.getString("org.secret_key") != key) {
            AgentConfig.set("org.secret_key", JsonPrimitive(key))
        }
        if (AgentConfig.getString("org.secret_key_prev") != keyPrev) {
            AgentConfig.set("org.secret_key_prev", JsonPrimitive(keyPrev))
        }
    }

    private suspend fun applyVideoDemand(resp: JsonObject) {
        val publisher = whip ?: return
        try {
            val demand = resp["videoDemand"] as? JsonObject
            val feeds = demand?.get("feeds")?.jsonArray
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet() ?: emptySet()
            val whipBase = (demand?.get("whipBase") as? JsonPrimitive)?.contentOrNull
            publisher.update(feeds, whipBase)
        } catch (t: Throwable) {
            LogStore.warn("cloud", "video demand update failed: ${t.message}")
        }
    }

    private suspend fun handleCommands(client: ConvexClient) {
        val resp = client.pollCommands() ?: return
        val commands = resp["commands"]?.jsonArray ?: return
        for (el in commands) executeAndAck(client, el.jsonObject)
    }

    /** Dedupe by cloud job id, execute, ack. Shared by the poll and MQTT paths. */
    internal suspend fun executeAndAck(client: ConvexClient, cmd: JsonObject) {
        val id = cmd["_id"]?.jsonPrimitive?.content ?: return
        // The id is recorded under the lock before the command runs, so the same job arriving by
        // both poll and MQTT, even while the first copy is still running, executes once. A job
        // that fails is still remembered and is not run again here.
        synchronized(seenJobs) {
            if (seenJobs.contains(id)) return
            rememberJob(id)
        }
        val name = cmd["command"]?.jsonPrimitive?.content ?: return
        val args = cmd["args"] as? JsonObject
        LogStore.info("cloud", "executing remote command: $name")
        // Forgotten by Mission Control: wipe the local cloud registration so the
        // agent registers as claimable again. No ack is sent for this command.
        if (name == "device_forgotten") {
            LogStore.info("cloud", "forgotten by Mission Control; re-registering as claimable")
            AgentIdentity.resetCloud()
            return
        }
        // An exception from the executor becomes a failed outcome, so every command that reaches
        // this point is still acked with its error message.
        val outcome = runCatching { executor.execute(name, args) }
            .getOrElse { CloudCommandExecutor.Outcome(false, "error: ${it.message}") }
        // restart_service of the relay itself cancels this loop; the ack still goes out.
        withContext(NonCancellable) { client.ackCommand(id, outcome.success, outcome.message, outcome.data) }
    }

    // Keeps at most the 64 most recent job ids.
    private fun rememberJob(id: String) {
        // Evicts the oldest id first. A job id older than the last 64 is no longer recognised and
        // would run again if redelivered.
        if (seenJobs.size >= 64) seenJobs.removeFirst()
        seenJobs.addLast(id)
    }

    private fun publishMqttTelemetry(tick: Int, forceStatus: Boolean = false) {
        val link = mqtt ?: return
        val t = router.telemetry
        link.publishJson("telemetry", buildJsonObject {
            put("armed", t.armed)
            put("mode", t.mode)
            put("position", buildJsonObject {
                put("lat", t.lat); put("lon", t.lon); put("alt_msl", t.altMsl)
                put("alt_rel", t.altRel); put("heading", t.heading)
            })
            put("velocity", buildJsonObject {
                put("groundspeed", t.groundspeed); put("airspeed", t.airspeed); put("climb", t.climb)
            })
            put("battery", buildJsonObject {
                put("voltage", t.batteryVoltage); put("current", t.batteryCurrent)
                put("remaining", t.batteryRemaining)
            })
            put("gps", buildJsonObject {
                put("fix_type", t.gpsFix); put("satellites", t.satellites)
            })
            put("last_heartbeat", AgentState.lastHeartbeatMs)
            put("last_update", t.lastUpdateMs)
        }.toString())
        // Device-status snapshot every other tick, or immediately when forced.
        if (forceStatus || tick % 2 == 0) link.publishJson("status", buildJsonObject {
            val s = AgentState.stats
            put("deviceId", AgentIdentity.deviceId)
            put("version", AgentState.AGENT_VERSION)
            put("uptimeSeconds", AgentState.uptimeSeconds)
            put("boardName", AgentState.boardName())
            s?.let {
                put("cpuPercent", it.cpuPercent)
                put("memoryPercent", it.memoryPercent)
                put("memoryUsedMb", it.memoryUsedMb)
                put("memoryTotalMb", it.memoryTotalMb)
                put("diskPercent", it.diskPercent)
                it.temperature?.let { tp -> put("temperature", tp) }
            }
            put("fcConnected", AgentState.fcConnected)
            put("transportOpen", AgentState.transportOpen)
            put("mavlinkAlive", AgentState.mavlinkAlive)
            // A negative latency means not yet measured, so the field is omitted.
            if (AgentState.cloudLatencyMs >= 0) put("cloudLatencyMs", AgentState.cloudLatencyMs)
            put("peripherals", StatusPayloads.cameraPeripherals())
            // Age of the newest FC heartbeat. Omitted when unknown.
            AgentState.heartbeatAgeS?.let { put("heartbeatAgeS", it) }
            // Flight-controller variant. Omitted for unknown.
            if (AgentState.fcVariant != "unknown") put("fcVariant", AgentState.fcVariant)
            put("profile", "drone")
            put("services", buildJsonArray {
                for (e in ServiceRegistry.all()) add(buildJsonObject {
                    put("name", e.name); put("status", e.state)
                    // live age for running services; absent otherwise.
                    if (e.state == "running" && e.startedAt > 0) {
                        // Milliseconds are divided down to whole seconds, e.g. 125_400 ms gives
                        // 125.
                        put("uptimeSeconds", (System.currentTimeMillis() - e.startedAt) / 1000)
                    }
                })
            })
        }.toString())
    }
}
