/*
 * Drives the tunnel core's hotspot from events: a Started event starts it, and any other event
 * stops it and then stops this service.
 */
package com.core.hotspot.service

import android.app.Service
import android.content.Intent
import unnamed.HotSpotEvent
import unnamed.TunnelCore

class HotSpotService : Service() {
    override fun onBind(intent: Intent?) = null

    fun onEvent(event: HotSpotEvent) {
        if (event == HotSpotEvent.Started) {
            TunnelCore.HotSpot.start()
        } else {
            TunnelCore.HotSpot.stop()
            stopSelf()
        }
    }
}
