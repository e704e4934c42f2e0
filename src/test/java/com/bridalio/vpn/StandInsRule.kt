package com.bridalio.vpn

import com.bridalio.vpn.stubs.ApiStandIn
import com.bridalio.vpn.stubs.StandIns
import com.bridalio.vpn.stubs.TunStandIn
import com.bridalio.vpn.stubs.UpdateStandIn
import com.bridalio.vpn.vpn.VpnController
import com.bridalio.vpn.vpn.VpnState
import org.junit.rules.ExternalResource

/** Starts the stand-ins once and gives every test a clean backend, update server and VPN state. */
class StandInsRule : ExternalResource() {
    override fun before() {
        StandIns.start()
        ApiStandIn.reset()
        UpdateStandIn.clear()
        TunStandIn.reset()
        VpnController.update(VpnState.Disconnected)
    }
}
