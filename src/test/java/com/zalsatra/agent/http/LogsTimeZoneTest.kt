package com.zalsatra.agent.http

import com.zalsatra.agent.core.LogStore
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LogsTimeZoneTest {
    companion object {
        // Set before the app (and so LogStore) comes up; its own class, as LogStore is built once.
        private val zone = TimeZone.getDefault()
        @BeforeClass @JvmStatic fun offUtc() = TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"))
        @AfterClass @JvmStatic fun restore() = TimeZone.setDefault(zone)
    }

    /** A log entry's "Z" timestamp is UTC on a device whose zone is not. */
    @Test
    fun logTimestampsAreUtc() {
        LogStore.info("t4", "zone-mark")
        val ts = LogStore.query(null, 2000).first { it["message"]!!.jsonPrimitive.content == "zone-mark" }["timestamp"]!!.jsonPrimitive.content
        assertEquals(System.currentTimeMillis().toDouble(), Instant.parse(ts).toEpochMilli().toDouble(), 60_000.0)
    }
}
