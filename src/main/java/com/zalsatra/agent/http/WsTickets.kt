package com.zalsatra.agent.http

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/** Short-lived, single-use tickets for header-less WS handshakes.
 *  A ticket is bound to one scope, expires after TTL_MS and is
 *  consumed on first use.
 *
 *  In-memory only: a server restart invalidates outstanding tickets. */
object WsTickets {
    const val PROTOCOL = "zalsatra-ws-ticket"
    private const val TTL_MS = 30_000L
    private val tickets = ConcurrentHashMap<String, Ticket>()
    private val random = SecureRandom()

    /** Mint a ticket bound to [scope] → (ticket, expires_at epoch-ms). */
    fun mint(scope: String): Pair<String, Long> {
        val buf = ByteArray(24).also(random::nextBytes)
        val ticket = buf.joinToString("") { "%02x".format(it) }
        val expiresAt = System.currentTimeMillis() + TTL_MS
        tickets[ticket] = Ticket(scope, expiresAt)
        // Opportunistic GC of dead tickets — keeps the map bounded
        // without a timer thread.
        val now = System.currentTimeMillis()
        tickets.entries.removeIf { it.value.expiresAt < now }
        return ticket to expiresAt
    }

    /** Single-use: true iff a live ticket for [scope] existed. */
    fun consume(ticket: String, scope: String): Boolean {
        val t = tickets.remove(ticket) ?: return false
        return t.scope == scope && t.expiresAt >= System.currentTimeMillis()
    }

    private data class Ticket(val scope: String, val expiresAt: Long)
}
