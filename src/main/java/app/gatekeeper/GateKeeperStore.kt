/*
 * Keeps gatekeeper lists in concurrent maps keyed first by app id, then by gatekeeper name.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperStore {
    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? =
        gateKeepersByApp[appId]?.values?.toList()

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        // A fresh map replaces the app's old one whole, and a later duplicate name wins.
        val map = ConcurrentHashMap<String, GateKeeper>()
        gateKeeperList.forEach { map[it.name] = it }
        gateKeepersByApp[appId] = map
    }
}
