/*
 * A VPN service class that adds nothing to the platform's VpnService.
 */
package com.ssh.service

import android.net.VpnService

class SshVpnService : VpnService()
