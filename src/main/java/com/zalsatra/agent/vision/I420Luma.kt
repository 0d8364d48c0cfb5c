package com.zalsatra.agent.vision

import org.webrtc.VideoFrame

/** Copies the width × height luma pixels into [dst] row by row, as each row takes strideY bytes in the plane. */
internal fun VideoFrame.I420Buffer.copyLumaTo(dst: ByteArray) {
    val yPlane = dataY
    for (row in 0 until height) { yPlane.position(row * strideY); yPlane.get(dst, row * width, width) }
}
