package com.zalsatra.agent.fc

import java.io.IOException

/**
 * Common interface for flight controller link backends.
 */
interface FcTransport {
    val name: String
    val baud: Int
    /**
     * Failures when opening the link surface as IOException, a checked exception for Java callers.
     */
    @Throws(IOException::class)
    suspend fun open()
    suspend fun read(buffer: ByteArray): Int
    suspend fun write(data: ByteArray)
    fun close()
}
