package com.zalsatra.agent.fc

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.vision.MapMatchingEngine
import com.zalsatra.agent.vision.OpticalFlowEngine
import com.zalsatra.agent.vision.PrecisionLandingEngine
import com.zalsatra.agent.vision.VisionModeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * ═══════════════════════════════════════════════════════════════════════
 * AUTONOMOUS NAVIGATION DECISION ENGINE
 * ═══════════════════════════════════════════════════════════════════════
 *
 * 6-Tier priority-ordered evaluation framework.
 * Runs at 5 Hz to dynamically re-evaluate positional reference streams
 * and switch the active navigation state machine:
 *
 * TIER 1A: FC Dual-Band GNSS
 * TIER 1B: Phone L1/L5 GNSS Backup — #232 injection
 * TIER 2A: Satellite Terrain Reference — map-matching
 * TIER 2B: Optical Flow Relative Hover — local tracking
 * TIER 2C: Precision Visual Landing
 * TIER 3:  Dual-INS Dead-Reckoning
 *
 * Includes a 3-second hysteresis on upward recovery to prevent rapid
 * tier oscillations if transient GNSS dropouts occur.
 */
class AutonomousNavDecisionEngine(
    private val scope: CoroutineScope,
    private val visionManager: VisionModeManager,
    private val dualIns: DualInsDeadReckoningEngine,
    private val phoneGpsInjector: PhoneGpsInjector,
    private val mapMatching: MapMatchingEngine,
    private val opticalFlow: OpticalFlowEngine,
    private val precisionLanding: PrecisionLandingEngine
) {
    companion object {
        private const val DECISION_INTERVAL_MS = 200L // Evaluate at 5 Hz
        private const val UPWARD_RECOVERY_TICKS_NEEDED = 15 // 15 * 200ms = 3 seconds clean spatial reference to switch up
    }

    enum class NavTier(val priority: Int, val displayName: String) {
        TIER_1A_FC_GNSS(1, "TIER 1A: FC Dual-Band GNSS"),
        TIER_1B_PHONE_GNSS_BACKUP(2, "TIER 1B: Phone L1/L5 GNSS (Injected #232)"),
        TIER_2A_SATELLITE_TRN(3, "TIER 2A: Satellite Terrain TRN (≥50m)"),
        TIER_2B_OPTICAL_FLOW_HOVER(4, "TIER 2B: Optical Flow (15-50m)"),
        TIER_2C_PRECISION_DOCK(5, "TIER 2C: Precision AprilTag Dock (<15m)"),
        TIER_3_DUAL_INS_DEAD_RECKONING(6, "TIER 3: Dual-INS Dead-Reckoning (No-Landing Flight)")
    }

    @Volatile
    var isRunning = false
        private set

    private var decisionJob: Job? = null
    /**
     * Starts at TIER 1A, so a first tick without GNSS drops down at once.
     */
    @Volatile
    var currentTier: NavTier = NavTier.TIER_1A_FC_GNSS
        private set

    // Hysteresis monitor
    private var cleanGpsTicks = 0

    fun start() {
        // Repeated calls do not launch a second loop.
        if (isRunning) return
        isRunning = true
        decisionJob = scope.launch(Dispatchers.Default) {
            // The loop ends on cancellation or once stop clears isRunning; the tier and clean-tick
            // count are kept across restarts.
            while (isActive && isRunning) {
                evaluateNavigationTier()
                delay(DECISION_INTERVAL_MS)
            }
        }
        LogStore.info("nav-decision", "AutonomousNavDecisionEngine started (Debounced 6-Tier Architecture Active)")
    }

    fun stop() {
        isRunning = false
        decisionJob?.cancel()
        LogStore.info("nav-decision", "AutonomousNavDecisionEngine stopped")
    }

    /**
     * Core 6-tier selector evaluation loop.
     */
    private fun evaluateNavigationTier() {
        // Snapshot multi-source state
        val fcConnected = AgentState.fcConnected
        // Needs fix type 3 or higher and at least 6 satellites; a spoof flag also disqualifies
        // phone GNSS below.
        val fcGpsHealthy = fcConnected
                && AgentState.mavlinkAlive
                && AgentState.fcGpsFixType >= 3
                && AgentState.fcSatellites >= 6
                && !AgentState.gpsSpoofDetected

        val phoneGpsHealthy = AgentState.phoneGpsAlive && !AgentState.gpsSpoofDetected

        // Relative altitude is used only above 0.5 m with a live MAVLink link; otherwise
        // barometric altitude is used, e.g. 0.3 m on the ground falls back to baro.
        val currentAltM = if (AgentState.fcAltRelMeters > 0.5 && AgentState.mavlinkAlive) {
            AgentState.fcAltRelMeters
        } else {
            AgentState.baroAltitudeMeters
        }

        // Calculate evaluation hysteresis ticks
        if (fcGpsHealthy || phoneGpsHealthy) {
            // Counts consecutive ticks with at least one healthy GNSS source; a single tick with
            // neither resets it, so 15 in a row means 3 s of unbroken GNSS.
            cleanGpsTicks++
        } else {
            cleanGpsTicks = 0
        }

        // Determine target tier value
        val targetTier: NavTier = when {
            // Check if GPS is available, else fall back to the GPS-denied tiers
            fcGpsHealthy -> {
                NavTier.TIER_1A_FC_GNSS
            }
            phoneGpsHealthy -> {
                NavTier.TIER_1B_PHONE_GNSS_BACKUP
            }
            else -> {
                // Altitude-dependent GPS-denied transitions
                evaluateGpsDeniedTier(currentAltM)
            }
        }

        // Apply Hysteresis shifting controls:
        val shouldSwitch = when {
            // Immediate shift DOWN (stale to denied) is fired instantly to keep aircraft safe
            targetTier.priority > currentTier.priority -> true
            // Shift UP (recovering GNSS) is disciplined by the 3-second recovery clean requirement;
            // a shift up among the GPS-denied tiers has no GNSS to wait for
            targetTier.priority < currentTier.priority -> cleanGpsTicks >= UPWARD_RECOVERY_TICKS_NEEDED || !(fcGpsHealthy || phoneGpsHealthy)
            else -> false
        }

        // Tier actions and the published tier name change only on a transition, so vision mode is
        // set once per switch.
        if (shouldSwitch && targetTier != currentTier) {
            LogStore.info("nav-decision", "Navigation Transition: ${currentTier.displayName} ──► ${targetTier.displayName}")
            currentTier = targetTier
            AgentState.activeNavTier = targetTier.displayName
            applyTierAction(targetTier, currentAltM)
        }

        // Update dual INS anchors if available
        if (currentTier == NavTier.TIER_1A_FC_GNSS && AgentState.fcLat != 0.0) {
            dualIns.anchorPosition(AgentState.fcLat, AgentState.fcLon, currentAltM)
        } else if (currentTier == NavTier.TIER_1B_PHONE_GNSS_BACKUP && AgentState.phoneLat != 0.0) {
            dualIns.anchorPosition(AgentState.phoneLat, AgentState.phoneLon, currentAltM)
        } else if (currentTier == NavTier.TIER_2A_SATELLITE_TRN && mapMatching.matchConfidence > 0.6) {
            dualIns.anchorPosition(mapMatching.estimatedLat, mapMatching.estimatedLon, currentAltM)
        }
    }

    private fun evaluateGpsDeniedTier(altitudeM: Double): NavTier {
        return when {
            altitudeM >= 50.0 -> {
                // A non-zero estimated latitude alone selects TRN, even when match confidence is
                // below 0.5.
                if (mapMatching.matchConfidence >= 0.5 || mapMatching.estimatedLat != 0.0) {
                    NavTier.TIER_2A_SATELLITE_TRN
                } else if (dualIns.hasValidAnchor) {
                    NavTier.TIER_3_DUAL_INS_DEAD_RECKONING
                } else {
                    // No satellite match and no anchor:
                    // fallback to TIER 2B optical flow to maintain horizontal stability
                    NavTier.TIER_2B_OPTICAL_FLOW_HOVER
                }
            }
            else -> {
                // Switch to visual hover if flow is usable, else dead reckoning
                if (altitudeM < 15.0 && AgentState.isLandingPhase && precisionLanding.currentFix?.isLocked == true) {
                    NavTier.TIER_2C_PRECISION_DOCK
                } else if (opticalFlow.flowQuality >= 30 || !opticalFlow.running) {
                    NavTier.TIER_2B_OPTICAL_FLOW_HOVER
                } else if (dualIns.hasValidAnchor) {
                    NavTier.TIER_3_DUAL_INS_DEAD_RECKONING
                } else {
                    NavTier.TIER_2B_OPTICAL_FLOW_HOVER
                }
            }
        }
    }

    /**
     * Apply operational changes when the navigational tier transitions.
     */
    private fun applyTierAction(tier: NavTier, altitudeM: Double) {
        when (tier) {
            NavTier.TIER_1A_FC_GNSS -> {
                AgentState.gpsDenied = false
                visionManager.setMode(VisionModeManager.VisionMode.AI_DETECTION_AND_GEO_LOC)
            }
            NavTier.TIER_1B_PHONE_GNSS_BACKUP -> {
                AgentState.gpsDenied = false
                visionManager.setMode(VisionModeManager.VisionMode.AI_DETECTION_AND_GEO_LOC)
            }
            NavTier.TIER_2A_SATELLITE_TRN -> {
                AgentState.gpsDenied = true
                visionManager.setMode(VisionModeManager.VisionMode.MAP_MATCHING)
            }
            NavTier.TIER_2B_OPTICAL_FLOW_HOVER -> {
                AgentState.gpsDenied = true
                visionManager.setMode(VisionModeManager.VisionMode.OPTICAL_FLOW)
            }
            NavTier.TIER_2C_PRECISION_DOCK -> {
                AgentState.gpsDenied = true
                visionManager.setMode(VisionModeManager.VisionMode.PRECISION_LANDING)
            }
            // This tier leaves the vision mode as the previous tier set it.
            NavTier.TIER_3_DUAL_INS_DEAD_RECKONING -> {
                AgentState.gpsDenied = true
                LogStore.warn("nav-decision", "🛡️ ENGAGING DUAL-INS DEAD-RECKONING: Holding Course & Cruise Altitude without landing!")
            }
        }
    }
}
