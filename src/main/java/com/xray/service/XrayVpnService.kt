/*
 * A VPN service that controls the Xray tunnel core: stopVpn stops it and ends the service, and
 * restartVpn stops it and starts it again.
 */
package com.xray.service

import android.net.VpnService
import unnamed.TunnelController
import unnamed.TunnelCore

class XrayVpnService : VpnService() {
    private val tunnel = TunnelController(TunnelCore.Xray)

    fun stopVpn() {
        tunnel.stop()
        stopSelf()
    }

    fun restartVpn() {
        tunnel.stop()
        tunnel.start()
    }
}
