/*
 * Accepts a model upload sent as multipart data, first gathering the file bytes, its original name
 * and an optional "meta" JSON form field from all parts. It then checks the file for presence,
 * then size, then the TFLite identifier, and answers 400 with an error message at the first failed
 * check. A passing file is stored through VisionModels.saveUpload, logged by its id and sent back
 * as the stored entry.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.vision.VisionModels

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Upload a model: multipart POST with a file part (+ optional "meta" JSON form part). */
internal suspend fun ControlServer.uploadModel(call: ApplicationCall) {
    val multipart = call.receive<MultiPartData>()
    // Kept when the file part carries no original file name.
    var fileName = "model.tflite"
    var fileBytes: ByteArray? = null
    var meta: JsonObject? = null
    multipart.forEachPart { part ->
        when (part) {
            is PartData.FileItem -> {
                // With several file parts, the last one sets both the name and the bytes.
                fileName = part.originalFileName ?: fileName
                fileBytes = part.streamProvider().readBytes()
            }
            is PartData.FormItem -> if (part.name == "meta") {
                // Meta that cannot be parsed, or is not an object, becomes null instead of failing
                // the upload.
                meta = runCatching { json.parseToJsonElement(part.value).jsonObject }.getOrNull()
            }
            else -> {}
        }
        part.dispose()
    }
    val bytes = fileBytes
    if (bytes == null || bytes.isEmpty()) {
        call.respondJson(
            HttpStatusCode.BadRequest,
            buildJsonObject { put("status", "error"); put("message", "no file in upload") },
        )
        return
    }
    // The limit is 200 × 1024 × 1024 = 209,715,200 bytes, checked only after the whole file has
    // been read into memory.
    if (bytes.size > 200L * 1024 * 1024) {
        call.respondJson(
            HttpStatusCode.BadRequest,
            buildJsonObject { put("status", "error"); put("message", "model too large") },
        )
        return
    }
    // A .tflite flatbuffer carries the "TFL3" file identifier at byte 4; any other file is refused.
    if (bytes.size <= 8 || String(bytes, 4, 4, Charsets.US_ASCII) != "TFL3") {
        call.respondJson(
            HttpStatusCode.BadRequest,
            buildJsonObject { put("status", "error"); put("message", "not a TFLite model") },
        )
        return
    }
    val entry = VisionModels.saveUpload(appContext, fileName, bytes, meta)
    LogStore.info("vision", "model uploaded: ${entry["id"]}")
    call.respondJson(
        body = buildJsonObject { put("status", "ok"); put("message", "model stored"); put("model", entry) },
    )
}
