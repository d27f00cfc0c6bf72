package omid.device

import android.app.UiModeManager
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.BundledHlsMediaChunkExtractor
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.work.q_2
import androidx.work.y_2
import app.constraints.ConstraintLogTag
import app.core.OutputDeviceState
import app.core.Trackers
import app.core.WorkSpec
import app.dispatch.ConstraintController
import app.dispatch.NetworkMeteredConstraint
import app.dispatch.NetworkNotRoamingConstraint
import app.dispatch.TrackerConstraint
import app.trackers.BatteryNotLowTracker
import app.trackers.ConstraintTracker
import media.extractor.ExtractorOutputWrapper
import omid.output.OutputDeviceChecker
import omid.viewstate.OutputDeviceTypeMap
import omid.viewstate.ViewStateFactory
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class ExtractorWrapper : HlsMediaChunkExtractor, HlsExtractorFactory {

    /**
     * Holds a different type depending on the constructor: a list of ConstraintController, a
     * DefaultHlsExtractorFactory, or an HlsMediaChunkExtractor. Each method casts to the type it
     * needs, so calling one on the wrong kind of instance throws on the cast.
     */
    var delegate: Any? = null

    fun createViewState(view: View): JSONObject {
        var noOutputDevice = false
        val state = ViewStateFactory.create(0, 0, 0, 0)
        val uiModeManager: UiModeManager? = y_2.b
        val modeType = uiModeManager?.currentModeType
        // Mode type 4 is a television; everything else uses the default output type
        val outputDeviceType = if (modeType != null && modeType != 1 && modeType == 4) {
            OutputDeviceState.tvDeviceType
        } else {
            2
        }
        when (OutputDeviceTypeMap.SWITCH_MAP[OutputDeviceChecker.ordinalOf(outputDeviceType)]) {
            1 -> noOutputDevice = true
            else -> {}
        }
        // If put fails, the state is still returned, just without the noOutputDevice flag.
        return try {
            state.put("noOutputDevice", noOutputDevice)
            state
        } catch (e: JSONException) {
            Log.e("OMIDLIB", "Error with setting output device status", e)
            state
        }
    }

    fun areAllConstraintsMet(workSpec: WorkSpec): Boolean {
        val controllers = delegate as List<*>
        val matched = ArrayList<ConstraintController>()
        for (item in controllers) {
            val controller = item as ConstraintController
            if (controller.hasConstraint(workSpec) &&
                controller.isConstrained(controller.tracker.readSystemState())
            ) {
                matched.add(controller)
            }
        }
        if (matched.isNotEmpty()) {
            q_2.d().a(
                ConstraintLogTag.TAG,
                "Work ${workSpec.id} constrained by ${matched.joinToString { it.javaClass.simpleName }}"
            )
        }
        // True only when no controller both applies to the spec and reports it constrained. An
        // empty controller list also gives true.
        return matched.isEmpty()
    }

    @Throws(IOException::class)
    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId
    ): HlsMediaChunkExtractor {
        val extractor: BundledHlsMediaChunkExtractor = (delegate as DefaultHlsExtractorFactory)
            .createExtractor(
                uri, format, muxedCaptionFormats, timestampAdjuster,
                responseHeaders, sniffingExtractorInput, playerId
            )
        // The extractor is wrapped so that init and read go through this class's output wrapping
        // and exception handling.
        return ExtractorWrapper(extractor)
    }

    // --- HlsMediaChunkExtractor delegation ---

    override fun init(output: ExtractorOutput) {
        (delegate as HlsMediaChunkExtractor).init(ExtractorOutputWrapper(output))
    }

    override fun isPackedAudioExtractor(): Boolean {
        return (delegate as HlsMediaChunkExtractor).isPackedAudioExtractor
    }

    override fun isReusable(): Boolean {
        return (delegate as HlsMediaChunkExtractor).isReusable
    }

    override fun onTruncatedSegmentParsed() {
        (delegate as HlsMediaChunkExtractor).onTruncatedSegmentParsed()
    }

    @Throws(IOException::class)
    override fun read(input: ExtractorInput): Boolean {
        // A true result tells the caller more input remains. An IllegalArgumentException from the
        // delegate is therefore logged with the input position and reading goes on instead of
        // failing the chunk.
        return try {
            (delegate as HlsMediaChunkExtractor).read(input)
        } catch (e: IllegalArgumentException) {
            androidx.media3.common.util.Log.w("SafeHlsExtractor", "Uncaught overlap at pos ${input.position}")
            true
        }
    }

    /**
     * The recreated extractor is wrapped again so it keeps the same handling as the one it
     * replaces.
     */
    override fun recreate(): HlsMediaChunkExtractor {
        return ExtractorWrapper(
            (delegate as HlsMediaChunkExtractor).recreate()
        )
    }

    constructor(delegate: Any?) {
        this.delegate = delegate
    }

    constructor(trackers: Trackers) {
        // One network tracker is shared by the four network-based controllers below.
        val networkStateTracker = trackers.networkStateTracker as ConstraintTracker
        val controllers = listOf<ConstraintController>(
            TrackerConstraint(trackers.batteryChargingTracker as ConstraintTracker, 0),
            TrackerConstraint(trackers.batteryNotLowTracker as BatteryNotLowTracker),
            TrackerConstraint(trackers.storageNotLowTracker as ConstraintTracker, 4),
            TrackerConstraint(networkStateTracker, 2),
            TrackerConstraint(networkStateTracker, 3),
            NetworkNotRoamingConstraint(networkStateTracker),
            NetworkMeteredConstraint(networkStateTracker)
        )
        delegate = controllers
    }

    /**
     * Leaves delegate null, so every delegating method fails on its cast until delegate is
     * assigned.
     */
    constructor()
}
