/*
 * Places two video frames into one I420 image, either side by side (960×360) or stacked (480×720),
 * with each source in a 480×360 cell. `composite` first rotates the second frame's buffer by the
 * difference between the two frames' rotations. It then scales both buffers to cell size and
 * copies their Y, U and V planes row by row into a freshly allocated output buffer. Every
 * temporary buffer made along the way is released here, and the input frames are never released.
 */
package com.zalsatra.agent.video

import java.nio.ByteBuffer

import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.YuvHelper

object I420Compositor {
    const val SIDE_BY_SIDE = "side_by_side"
    const val STACKED = "stacked"

    /**
     * Every source is scaled to this cell. The output dimensions below are exactly two cells,
     * placed side by side or one above the other.
     */
    private const val CELL_W = 480
    private const val CELL_H = 360

    /**
     * Any layout string other than STACKED gets the side-by-side size.
     */
    fun outputWidth(layout: String): Int = if (layout == STACKED) 480 else 960
    fun outputHeight(layout: String): Int = if (layout == STACKED) 720 else 360

    /**
     * Composites two VideoFrames into one composite VideoFrame.
     * Caller owns the returned frame and must release it.
     * Inputs are NOT released by this function — caller manages input lifecycle.
     */
    fun composite(a: VideoFrame, b: VideoFrame, layout: String): VideoFrame {
        val w = outputWidth(layout)
        val h = outputHeight(layout)
        val out = JavaI420Buffer.allocate(w, h)

        // The double modulo keeps the result in 0..359. For example, a.rotation 90 and b.rotation
        // 0 give -90, then (−90+360)%360 = 270.
        val relRot = ((b.rotation - a.rotation) % 360).let { ((it + 360) % 360) }

        // Scale + extract both sources into CELL_W×CELL_H I420 buffers.
        val ai = a.buffer.scaleToCell()

        // Apply relative rotation to peer if needed. Output may be a different object;
        // track which buffer to release after compositing.
        // If no rotation is applied, this is the same object as b.buffer, which belongs to the
        // caller. Only a distinct rotated buffer is released below, and only after scaling has
        // read it.
        val rotated = b.buffer.rotatedIfNeeded(relRot)
        val bi = rotated.scaleToCell()
        if (rotated !== b.buffer) rotated.release() // release the rotated buffer (transient)

        // The finally block releases both cell buffers even if a plane copy throws.
        try {
            copyCell(ai, out, 0, 0)
            if (layout == STACKED) copyCell(bi, out, 0, CELL_H)
            else copyCell(bi, out, CELL_W, 0)
        } finally {
            ai.release()
            bi.release()
        }

        // The output takes a's rotation and timestamp, because b was already turned to match a's
        // orientation.
        return VideoFrame(out, a.rotation, a.timestampNs)
    }

    // ── rotation ──────────────────────────────────────────────────────

    private fun VideoFrame.Buffer.rotatedIfNeeded(rot: Int): VideoFrame.Buffer {
        // If the buffer cannot be converted to I420, it is returned unrotated.
        if (rot == 0) return this
        val src = this.toI420() ?: return this
        // Quarter turns swap the dimensions, so 640×480 rotated by 90 becomes 480×640.
        val dstW = if (rot % 180 == 0) src.width else src.height
        val dstH = if (rot % 180 == 0) src.height else src.width
        val dst = JavaI420Buffer.allocate(dstW, dstH)
        YuvHelper.I420Rotate(
            src.dataY, src.strideY,
            src.dataU, src.strideU,
            src.dataV, src.strideV,
            dst.dataY, dst.strideY,
            dst.dataU, dst.strideU,
            dst.dataV, dst.strideV,
            src.width, src.height, rot,
        )
        // Only the intermediate I420 copy is released. The receiver buffer stays owned by the
        // caller.
        src.release()
        return dst
    }

    // ── scale ─────────────────────────────────────────────────────────

    /**
     * Returns an I420Buffer at CELL_W×CELL_H.
     * Caller MUST call release() on the result.
     */
    private fun VideoFrame.Buffer.scaleToCell(): VideoFrame.I420Buffer {
        // The whole source is scaled to 480×360 without cropping, so a differing aspect ratio is
        // stretched.
        val scaled = this.cropAndScale(0, 0, this.width, this.height, CELL_W, CELL_H)
        val i420 = scaled.toI420()
            ?: run { scaled.release(); error("toI420 returned null") }
        scaled.release() // scaled is transient; i420 is the live result
        return i420
    }

    // ── plane copy ────────────────────────────────────────────────────

    private fun copyCell(cell: VideoFrame.I420Buffer, out: JavaI420Buffer, dx: Int, dy: Int) {
        plane(cell.dataY, cell.strideY, out.dataY, out.strideY, dx, dy, CELL_W, CELL_H)
        // Chroma planes are half size in both directions. With dy = 360 the chroma rows start at
        // 180, and the chroma cell is 240×180.
        plane(cell.dataU, cell.strideU, out.dataU, out.strideU, dx / 2, dy / 2, CELL_W / 2, CELL_H / 2)
        plane(cell.dataV, cell.strideV, out.dataV, out.strideV, dx / 2, dy / 2, CELL_W / 2, CELL_H / 2)
    }

    private fun plane(
        src: ByteBuffer, srcStride: Int,
        dst: ByteBuffer, dstStride: Int,
        dx: Int, dy: Int, w: Int, h: Int,
    ) {
        for (row in 0 until h) {
            val sPos = row * srcStride
            val dPos = (dy + row) * dstStride + dx
            // The duplicate gives each row its own position and limit, so `put` copies exactly w
            // bytes from `sPos`. The source's own position is left unchanged.
            val s = src.duplicate()
            s.position(sPos); s.limit(sPos + w)
            dst.position(dPos)
            dst.put(s)
        }
    }
}
