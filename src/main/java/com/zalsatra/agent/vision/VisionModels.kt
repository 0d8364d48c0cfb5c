package com.zalsatra.agent.vision

import android.content.Context
import com.zalsatra.agent.core.AgentConfig
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * On-device vision model manager. Custom models live in filesDir/models and are
 * listed in custom-catalog.json; the active detector id is kept in AgentConfig.
 */
object VisionModels {

    /** The asset-packed built-in detector. */
    const val BUILTIN_ID = "ssd-mobilenet-v1"
    private const val BUILTIN_ASSET = "detect.tflite"

    private val json = Json { ignoreUnknownKeys = true }

    fun modelsDir(context: Context): File = File(context.filesDir, "models").apply { mkdirs() }

    private fun catalogFile(context: Context): File = File(modelsDir(context), "custom-catalog.json")

    /** Active detector id from AgentConfig, defaulting to the built-in. */
    fun activeId(): String = AgentConfig.getString("vision.model", BUILTIN_ID)

    /** Resolve a custom model id to its file. Null when the id is not in the
     *  catalog or its file is missing. */
    fun customFile(context: Context, id: String): File? {
        val entry = catalog(context).firstOrNull { it.jsonObject["id"]?.jsonPrimitive?.content == id }
            ?: return null
        val filename = entry.jsonObject["filename"]?.jsonPrimitive?.content ?: return null
        // An entry whose file was deleted resolves to null.
        return File(modelsDir(context), filename).takeIf { it.isFile }
    }

    /**
     * A missing file, unreadable text or a top level that is not an array all read as an empty
     * catalog.
     */
    fun catalog(context: Context): JsonArray = try {
        json.parseToJsonElement(catalogFile(context).readText()).jsonArray
    } catch (_: Throwable) {
        buildJsonArray { }
    }

    private fun saveCatalog(context: Context, entries: JsonArray) {
        catalogFile(context).writeText(entries.toString())
    }

    /** Built-in and custom models, the active id and the storage used. */
    fun listResponse(context: Context): JsonObject {
        // Size is 0 when the asset cannot be opened as a descriptor, as happens when it is stored
        // compressed.
        val builtinSize = try {
            context.assets.openFd(BUILTIN_ASSET).use { it.declaredLength }
        } catch (_: Throwable) { 0L }
        val custom = catalog(context)
        // Counts every file in the models dir, including the catalog itself, plus the built-in
        // asset.
        val cacheBytes = (modelsDir(context).listFiles()?.sumOf { it.length() } ?: 0L) + builtinSize
        return buildJsonObject {
            put("registry", buildJsonArray { })
            put("installed", buildJsonArray {
                add(buildJsonObject {
                    put("id", BUILTIN_ID)
                    put("filename", BUILTIN_ASSET)
                    put("size_bytes", builtinSize)
                    put("format", "tflite")
                })
            })
            put("custom", custom)
            put("active", activeId())
            put("cache", buildJsonObject {
                put("used_bytes", cacheBytes)
                // The built-in plus every catalog entry, even one whose file is gone.
                put("model_count", 1 + custom.size)
            })
        }
    }

    /**
     * Store an uploaded .tflite and add a catalog entry. 'meta' may carry
     * name/head/classes.
     */
    fun saveUpload(context: Context, originalName: String, bytes: ByteArray, meta: JsonObject?): JsonObject {
        // "My Model.tflite" becomes "my-model": each run of other characters becomes one dash, and
        // edge dashes are trimmed. A name with no letters or digits falls back to "model".
        val stem = originalName.lowercase().removeSuffix(".tflite")
            .replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "model" }
        // The suffix is the last five digits of the clock in milliseconds, so 1700000012345 gives
        // "custom-my-model-12345".
        val id = "custom-$stem-${System.currentTimeMillis() % 100_000}"
        val filename = "$id.tflite"
        // The bytes are stored whatever they contain; a file that fails the header check is still
        // listed, with verified set to false.
        File(modelsDir(context), filename).writeBytes(bytes)
        // A .tflite flatbuffer carries the "TFL3" file identifier at byte 4.
        val verified = bytes.size > 8 && bytes[4] == 'T'.code.toByte() &&
            bytes[5] == 'F'.code.toByte() && bytes[6] == 'L'.code.toByte() && bytes[7] == '3'.code.toByte()
        val entry = buildJsonObject {
            put("id", id)
            put("name", meta?.get("name")?.jsonPrimitive?.content ?: originalName)
            put("filename", filename)
            put("size_bytes", bytes.size)
            put("format", "tflite")
            put("runtime", "litert")
            put("verified", verified)
            meta?.get("head")?.let { put("head", it.jsonPrimitive.content) }
            meta?.get("classes")?.let { if (it is JsonArray) put("classes", it) }
        }
        // Rewrites the whole catalog as the current entries plus this one.
        saveCatalog(context, buildJsonArray { catalog(context).forEach { add(it) }; add(entry) })
        return entry
    }

    /** Unknown id → refused (the built-in is always valid). */
    fun setActive(context: Context, modelId: String): Pair<Boolean, String> {
        val known = modelId == BUILTIN_ID || customFile(context, modelId) != null
        if (!known) return false to "unknown model: $modelId"
        AgentConfig.set("vision.model", JsonPrimitive(modelId))
        return true to "active detector set to $modelId (agent restarting to apply)"
    }

    /** Installed flag; download is always null. */
    fun statusResponse(context: Context, modelId: String): JsonObject = buildJsonObject {
        put("installed", modelId == BUILTIN_ID || customFile(context, modelId) != null)
        put("download", JsonNull)
    }
}
