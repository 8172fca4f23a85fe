/*
 * Answers a wearable's request for the signed-in user. When a message whose path contains "userId"
 * arrives, it asks for the connected nodes. When that task completes, it sends one node three
 * messages: the chosen speed unit id, the chosen distance unit id and the current user id.
 */
package horse.schvung.equilab.wearable

import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.SpeedUnit
import app.lannetro.AppUtils

class WearableMessageService : WearableListenerService() {
    override fun onMessageReceived(messageEvent: MessageEvent?) {
        // A null event or path becomes "" and never matches. The check is a substring match, so
        // any path containing "userId" triggers the reply.
        if ((messageEvent?.path ?: "").contains("userId")) {
            // Find a nearby node or pick one arbitrarily
            val tasks: Task<*> = Wearable.getNodeClient(this).connectedNodes
            // The node list arrives asynchronously, so sending waits in the completion listener.
            tasks.addOnCompleteListener { t -> sendToNearbyNode(t) }
        }
    }

    private fun sendToNearbyNode(resultNodes: Task<*>) {
        val r = resultNodes.result as List<Node>?
        if (r.isNullOrEmpty()) return

        // Prefers the first nearby node, otherwise takes the first in the list; the list is
        // non-empty here.
        val node: Node = r.firstOrNull { it.isNearby } ?: r.first()
        // Null when AppUtils has no current user id, and it is then passed on as the message data.
        val data = AppUtils.getCurrentUserId()?.toByteArray()
        val messageClient = Wearable.getMessageClient(this)

        val distanceUnit = DistanceLongUnit.chosen().reactId()
        val speedUnit = SpeedUnit.chosen().reactId()
        // Each value goes to its own /EquilabWear/ path, so the watch can tell them apart.
        messageClient.sendMessage(node.id, "/EquilabWear/speed", speedUnit.toByteArray())
        messageClient.sendMessage(node.id, "/EquilabWear/distance", distanceUnit.toByteArray())

        messageClient.sendMessage(node.id, "/EquilabWear/userId", data).addOnSuccessListener {
        }
    }
}
