/*
 * Runnable that stores the given chat id on a ChatActivity and also as the app-wide active chat
 * id.
 */
package horse.schvung.equilab

import android.app.Activity
import horse.schvung.equilab.network.App
import horse.schvung.equilab.reactActivities.ChatActivity

class SetChatIdTask(private val activity: Activity, private val id: String) : Runnable {
    override fun run() {
        (activity as ChatActivity).run {
            chatId = id
            App.instance.activeChatId = id
        }
    }
}
