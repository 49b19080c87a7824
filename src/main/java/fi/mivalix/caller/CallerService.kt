/*
 * Screens incoming calls but always lets them through unchanged. When caller sync is enabled and
 * the handle parses as a valid number, it records the call and schedules a sync; outgoing calls
 * are ignored.
 */
package fi.mivalix.caller

import android.telecom.Call
import android.telecom.CallScreeningService

class CallerService : CallScreeningService() {
    override fun onScreenCall(details: Call.Details) {
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) return
        // The allow-all response is sent before any lookup, so a failure later never holds up the
        // call.
        respondToCall(details, CallResponse.Builder()
            .setDisallowCall(false).setRejectCall(false).setSilenceCall(false)
            .setSkipCallLog(false).setSkipNotification(false).build())
        // Errors are swallowed, and the returns inside exit onScreenCall directly because
        // runCatching is inline.
        runCatching {
            if (!CallerSync.enabled(this)) return
            val raw = details.handle?.schemeSpecificPart ?: return
            val phone = CallerIndex.normalize(raw) ?: return
            CallerSync.recordIncoming(this, phone)
            CallerSync.schedule(this)
        }
    }
}
