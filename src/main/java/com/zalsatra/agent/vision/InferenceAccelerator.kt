/*
 * Builds a TFLite interpreter for a memory-mapped model by trying NNAPI on API 27 and up, then the
 * GPU delegate if the compatibility list accepts the device, then a plain CPU interpreter. When a
 * tier throws, the error is logged and the delegate that tier created is closed before the next
 * tier is tried. Only the tier that succeeds keeps its delegate. Chip and GPU family names come
 * only from Build strings, and they feed only the backend tag and the log text.
 */
package com.zalsatra.agent.vision

import android.content.Context
import android.os.Build
import com.zalsatra.agent.core.LogStore
import java.nio.MappedByteBuffer
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.nnapi.NnApiDelegate

/**
 * InferenceAccelerator: Selects the highest-capability inference delegate available on the device.
 * Priority: NNAPI → GPU → CPU XNNPACK.
 */
object InferenceAccelerator {

    /**
     * @param model the memory-mapped TFLite model buffer
     * @param context caller context (not used for delegate selection)
     * @param numCpuThreads CPU fallback thread count
     * @return AcceleratorResult with the interpreter, backend tag and delegate — close delegateToClose when done
     */
    fun build(model: MappedByteBuffer, context: Context, numCpuThreads: Int = 4): AcceleratorResult {
        // Tier 1: NNAPI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { // API 27+
            var nnapi: NnApiDelegate? = null
            try {
                val opts = NnApiDelegate.Options().apply {
                    // Use FAST preference for lowest latency
                    setExecutionPreference(NnApiDelegate.Options.EXECUTION_PREFERENCE_FAST_SINGLE_ANSWER)
                    setAllowFp16(true)
                }
                // The also block stores the delegate in nnapi before the Interpreter constructor
                // runs, because that constructor is the step that can throw.
                val delegate = NnApiDelegate(opts).also { nnapi = it }
                val interp = Interpreter(model, Interpreter.Options().apply {
                    addDelegate(delegate)
                    // Two threads cover any ops the delegate leaves on the CPU; numCpuThreads does
                    // not apply on this path.
                    setNumThreads(2)
                })
                // The tag is derived from Build fields, not queried from the delegate.
                val backend = detectChipFamily()
                LogStore.info("vision-accel", "✅ NNAPI delegate: $backend accelerator active")
                return AcceleratorResult(interp, "nnapi-$backend", delegate)
            } catch (e: Throwable) {
                // A delegate built for an interpreter that then failed is released here.
                runCatching { nnapi?.close() }
                LogStore.info("vision-accel", "NNAPI delegate not available (${e.message}) → trying GPU")
            }
        }

        // Tier 2: GPU Delegate
        var gpu: GpuDelegate? = null
        // gpu is declared above the try so that the catch can still reach a delegate whose
        // interpreter failed to build.
        try {
            val compatList = CompatibilityList()
            if (!compatList.isDelegateSupportedOnThisDevice) {
                // Thrown only to reach the shared catch, which logs the message and falls through
                // to the CPU tier.
                throw UnsupportedOperationException("GPU delegate not compatible on this device")
            }
            val opts = compatList.bestOptionsForThisDevice
            val delegate = GpuDelegate(opts).also { gpu = it }
            val interp = Interpreter(model, Interpreter.Options().apply {
                addDelegate(delegate)
                setNumThreads(2)
            })
            val backend = detectGpuFamily()
            LogStore.info("vision-accel", "✅ GPU delegate: $backend active")
            return AcceleratorResult(interp, "gpu-$backend", delegate)
        } catch (e: Throwable) {
            runCatching { gpu?.close() }
            LogStore.info("vision-accel", "GPU delegate not available (${e.message}) → falling back to CPU")
        }

        // Tier 3: CPU XNNPACK
        val opts = Interpreter.Options()
        // This tier is not wrapped in a try, so a failure building this interpreter propagates to
        // the caller.
        opts.setNumThreads(numCpuThreads)
        LogStore.info("vision-accel", "⚙️ CPU/XNNPACK fallback: $numCpuThreads threads")
        return AcceleratorResult(Interpreter(model, opts), "cpu-xnnpack", null)
    }

    internal fun detectChipFamily(): String {
        // Below API 31 socModel is empty, so none of its prefix or substring tests match and only
        // the HARDWARE checks can decide.
        val socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else ""
        val hw = Build.HARDWARE.lowercase()
        // The first match wins; for example, a SOC_MODEL beginning "sm7" matches
        // case-insensitively and yields snapdragon-htp.
        return when {
            socModel.startsWith("SM8", ignoreCase = true) -> "snapdragon-htp"
            socModel.startsWith("SM7", ignoreCase = true) -> "snapdragon-htp"
            socModel.startsWith("SM6", ignoreCase = true) -> "snapdragon-hexagon"
            socModel.contains("MT68", ignoreCase = true) -> "mediatek-apu"
            socModel.contains("MT67", ignoreCase = true) -> "mediatek-apu"
            socModel.contains("exynos", ignoreCase = true) -> "exynos-npu"
            hw.contains("tensor") -> "google-tensor-tpu"
            hw.contains("kirin") -> "kirin-npu"
            else -> "npu"
        }
    }

    private fun detectGpuFamily(): String {
        val hw = Build.HARDWARE.lowercase()
        return when {
            // These are substring checks on the lowercased HARDWARE value, and a device matching
            // none gets the generic gpu tag.
            hw.contains("adreno") -> "adreno"
            hw.contains("mali") -> "mali"
            hw.contains("immortalis") -> "immortalis"
            hw.contains("powervr") -> "powervr"
            else -> "gpu"
        }
    }

    /**
     * The backend is nnapi- or gpu- followed by a family tag, or exactly cpu-xnnpack.
     */
    data class AcceleratorResult(
        val interpreter: Interpreter,
        val backend: String,
        val delegateToClose: AutoCloseable? // null for CPU path
    )
}
