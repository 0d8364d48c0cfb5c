package com.zalsatra.agent.http

import com.zalsatra.agent.core.LogStore
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LogsTimeZoneTest {
    /** Job 7: a log entry's "Z" timestamp is UTC on a device whose zone is not (its own class: the zone must be set before LogStore is first used). */
    @Test
    fun logTimestampsAreUtc() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"))
        try {
            LogStore.info("t4", "zone-mark")
            val ts = LogStore.query(null, 2000).first { it["message"]!!.jsonPrimitive.content == "zone-mark" }["timestamp"]!!.jsonPrimitive.content
            assertEquals(System.currentTimeMillis().toDouble(), Instant.parse(ts).toEpochMilli().toDouble(), 60_000.0)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
