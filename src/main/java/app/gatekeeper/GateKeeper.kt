/*
 * A named boolean flag value, held per app by GateKeeperStore.
 */
package app.gatekeeper

data class GateKeeper(val name: String, val value: Boolean)
