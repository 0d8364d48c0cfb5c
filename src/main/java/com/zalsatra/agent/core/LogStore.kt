/*
 * Keeps the most recent log entries in a bounded in-memory deque, echoes each one to logcat, and
 * serves newest-first filtered JSON views of them. log appends an entry and evicts the oldest once
 * 2000 are held, and info, warn and error only fix the level string. Both log and query
 * synchronize on the object, so a query never sees the deque mid-update.
 */
package com.zalsatra.agent.core

import android.util.Log
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** In-memory ring buffer of log entries, mirrored to logcat. */
object LogStore {
    private const val CAPACITY = 2000

    data class Entry(val ts: Long, val level: String, val source: String, val message: String)

    private val entries = ArrayDeque<Entry>(CAPACITY)
    private val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Synchronized
    fun log(level: String, source: String, message: String) {
        // Evicting before appending keeps the deque at no more than CAPACITY, so the 2001st call
        // drops the oldest entry.
        if (entries.size >= CAPACITY) entries.removeFirst()
        entries.addLast(Entry(System.currentTimeMillis(), level, source, message))
        // Any exception from logcat is swallowed, so the entry stays buffered and log never throws
        // to its caller.
        runCatching {
            when (level) {
                "error" -> Log.e("zalsatra/$source", message)
                "warning" -> Log.w("zalsatra/$source", message)
                else -> Log.i("zalsatra/$source", message)
            }
        }
    }

    fun info(source: String, message: String) = log("info", source, message)
    fun warn(source: String, message: String) = log("warning", source, message)
    fun error(source: String, message: String) = log("error", source, message)

    @Synchronized
    fun query(level: String?, limit: Int): List<JsonObject> {
        val order = listOf("debug", "info", "warning", "error")
        // A null or unknown level gives index 0 and keeps everything; "warning" gives 2, keeping
        // only warning and error entries, and entries with unknown levels rank as 0.
        val min = level?.let { order.indexOf(it).coerceAtLeast(0) } ?: 0
        // Reversing first makes take(limit) return the latest matching entries rather than the
        // oldest.
        return entries.asReversed()
            .filter { order.indexOf(it.level).coerceAtLeast(0) >= min }
            .take(limit)
            .map {
                buildJsonObject {
                    // Timestamps are UTC with milliseconds; fmt is not thread-safe, but it is only
                    // used here under the lock.
                    put("timestamp", fmt.format(Date(it.ts)))
                    put("level", it.level)
                    put("source", it.source)
                    put("message", it.message)
                }
            }
    }
}
