// Stand-in for Braze's Firebase push handling (com.braze, not served; a messaging service): a message is
// Braze's when its data carries Braze's "_ab" flag; with no Braze server, such a message is only taken, not shown.
package com.braze.push

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

object BrazeFirebaseMessagingService {
    @JvmStatic fun handleBrazeRemoteMessage(context: Context, remoteMessage: RemoteMessage) = remoteMessage.data["_ab"] == "true"
}
