/*
 * A VPN service that forwards each message string to the tunnel core's Proto channel.
 */
package com.proto.service

import android.net.VpnService
import unnamed.TunnelCore

class DTunnelVpnService : VpnService() {
    fun onMessage(message: String) = TunnelCore.Proto.send(message)
}
