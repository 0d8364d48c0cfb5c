/*
 * Tracks a coarse thermal tier for the device from two sources: an OS thermal-status callback on
 * Android Q and later, and a coroutine that reads battery temperature every two seconds. Both
 * sources go through updateTier, which is synchronized, ignores repeats, logs the transition and
 * notifies every registered listener. Construction starts both sources at once, and the polling
 * loop runs until the passed scope is cancelled.
 */
package com.zalsatra.agent.core

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ThermalThrottlingManager(
    private val context: Context,
    private val scope: CoroutineScope
) {
    enum class ThermalTier {
        NORMAL,
        WARM,
        HOT,
        CRITICAL
    }

    /**
     * Volatile so getCurrentTier and the polling coroutine see writes made inside updateTier's
     * lock without taking the lock themselves.
     */
    @Volatile
    private var currentTier: ThermalTier = ThermalTier.NORMAL
    @Volatile
    var currentTempCelsius: Float = 30f
        private set
    
    private val listeners = CopyOnWriteArrayList<(ThermalTier) -> Unit>()
    private var powerManager: PowerManager? = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

    init {
        registerThermalListeners()
        startPeriodicThermalProbe()
    }

    fun getCurrentTier(): ThermalTier = currentTier

    fun addListener(listener: (ThermalTier) -> Unit) {
        listeners.add(listener)
        // A new listener is called immediately with the current tier, so it needs no separate
        // initial read.
        listener.invoke(currentTier)
    }

    fun removeListener(listener: (ThermalTier) -> Unit) {
        listeners.remove(listener)
    }

    private fun registerThermalListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // The two sources are not reconciled: whichever reports a different tier last
                // wins, so a 35°C battery reading can move an OS-reported HOT back to NORMAL on
                // the next poll.
                powerManager?.addThermalStatusListener { status ->
                    val newTier = when (status) {
                        PowerManager.THERMAL_STATUS_NONE,
                        PowerManager.THERMAL_STATUS_LIGHT -> ThermalTier.NORMAL
                        PowerManager.THERMAL_STATUS_MODERATE -> ThermalTier.WARM
                        PowerManager.THERMAL_STATUS_SEVERE -> ThermalTier.HOT
                        PowerManager.THERMAL_STATUS_CRITICAL,
                        PowerManager.THERMAL_STATUS_EMERGENCY,
                        PowerManager.THERMAL_STATUS_SHUTDOWN -> ThermalTier.CRITICAL
                        else -> ThermalTier.NORMAL
                    }
                    updateTier(newTier, "OS PowerManager (status $status)")
                }
            } catch (e: Exception) {
                LogStore.warn("thermal", "Could not register OS thermal listener: ${e.message}")
            }
        }
    }

    // Polls battery temperature every 2 s and updates the tier when it changes
    private fun startPeriodicThermalProbe() {
        scope.launch(Dispatchers.Default) {
            while (isActive) {
                val temp = readBatteryTemperature()
                currentTempCelsius = temp
                val newTier = when {
                    // Thresholds are checked highest first, so 43.5°C fails the 45 check but
                    // passes 42 and gives HOT.
                    temp >= 45f -> ThermalTier.CRITICAL
                    temp >= 42f -> ThermalTier.HOT
                    temp >= 38f -> ThermalTier.WARM
                    else -> ThermalTier.NORMAL
                }
                // This unlocked pre-check skips the synchronized call on most polls; updateTier
                // repeats the check under the lock.
                if (newTier != currentTier) {
                    updateTier(newTier, "Battery Temp Sensor (${"%.1f".format(temp)}°C)")
                }
                delay(2000L)
            }
        }
    }

    private fun readBatteryTemperature(): Float {
        return try {
            val batteryStatus: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // A missing intent or extra yields 0, which means 0°C and NORMAL, not the 30°C
            // fallback, which only applies when an exception is thrown.
            val tempRaw = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
            // Battery temperature is returned in tenths of a degree Celsius (e.g., 350 = 35.0°C)
            tempRaw / 10f
        } catch (e: Exception) {
            30f // fallback temp
        }
    }

    @Synchronized
    private fun updateTier(newTier: ThermalTier, source: String) {
        if (currentTier == newTier) return
        LogStore.info("thermal", "Thermal state transition: $currentTier -> $newTier via $source")
        currentTier = newTier
        listeners.forEach { 
            // Exceptions from a listener are discarded, so one failing listener does not stop the
            // others from being notified.
            runCatching { it.invoke(newTier) }
        }
    }
}
