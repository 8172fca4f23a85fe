/*
 * Hosts the React Native "Chat" screen and keeps the user's unseen-message count and the app-wide
 * active chat in step with it. onCreate converts the user's valid chats from AppUtils into a
 * bundle keyed by chat id, and picks the chat matching the horseID or stableID extra. It starts
 * the component with those props and, if that chat has unseen messages, zeroes the count in
 * Firestore. While the screen is resumed, App.activeChatId holds the chosen chat. onPause clears
 * it and clears unseen messages again. setActiveChat lets the chosen chat change after creation.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import base.ReactBaseActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserChat
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.App
import app.lannetro.AppUtils

class ChatActivity : ReactBaseActivity() {

    /**
     * Stays null when no chat matches the extras and setActiveChat has not been called; in that
     * case nothing is marked seen.
     */
    var chatId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val activityTitle = intent.getStringExtra("activityTitle")

        val toolbar: Toolbar = binding.reactBaseToolbar
        // The title falls back to the generic chat string when the intent has no "activityTitle".
        toolbar.title = activityTitle ?: getString(R.string.general_chat)
        toolbar.navigationIcon =
            getDrawable(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { finish() }

        val horseID = intent.getStringExtra("horseID")
        val stableID = intent.getStringExtra("stableID")

        val props = Bundle()
        val chatsBundle = Bundle()

        val chatsMap = AppUtils.getValidChats()
        chatsMap?.forEach { singleChatMap ->
            val singleChatBundle = Bundle()

            singleChatMap.value.horseId?.let { singleChatBundle.putString("horseId", it) }
            singleChatMap.value.stableId?.let { singleChatBundle.putString("stableId", it) }
            singleChatMap.value.updatedAt?.let {
                // The timestamp is sent as epoch milliseconds, since a Bundle cannot hold the
                // timestamp object itself.
                singleChatBundle.putLong("updatedAt", it.toDate().time)
            }
            chatsBundle.putBundle(singleChatMap.key, singleChatBundle)

            // A horse match is checked before a stable match for each entry, and every match
            // overwrites chatId, so the last matching chat in iteration order wins.
            if (singleChatMap.value.horseId == horseID && horseID != null) {
                chatId = singleChatMap.key
            } else if (singleChatMap.value.stableId == stableID && stableID != null) {
                chatId = singleChatMap.key
            }
        }

        props.apply {
            putString("horseId", horseID)
            putString("stableId", stableID)
            putString("userId", AppUtils.getCurrentUserId())
            putBundle("chats", chatsBundle)
        }

        mReactRootView?.setBackgroundResource(R.color.background_react_grey)

        mReactRootView?.startReactApplication(
            mReactInstanceManager,
            "Chat",
            props
        )

        // The root view is added to the container only after its React application has been
        // started.
        binding.reactNativeBaseView.addView(mReactRootView)

        val userId = AppUtils.getCurrentUserId()
        val currentChatId = chatId
        // The unseen count is read again from AppUtils rather than from the earlier loop, so it
        // reflects the current stored value.
        if (currentChatId != null) {
            var unseenCount = 0
            val validChats = AppUtils.getValidChats()
            validChats?.get(currentChatId)?.let {
                unseenCount = it.unseenCount ?: 0
            }

            if (userId != null && unseenCount > 0) {
                markChatSeen(currentChatId, userId)
            }
        }
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "Chat")

        App.getInstance().activeChatId = chatId
        super.onResume()

    }

    override fun onPause() {
        // Cleared before the unseen check, so the app no longer treats this chat as open once the
        // screen is paused.
        App.getInstance().activeChatId = null

        val userId = AppUtils.getCurrentUserId()
        val currentChatId = chatId
        if (currentChatId != null) {
            var unseenCount = 0
            val chatsMap = AppUtils.getValidChats()
            chatsMap?.get(currentChatId)?.let {
                unseenCount = it.unseenCount ?: 0
            }

            if (userId != null && unseenCount > 0) {
                markChatSeen(currentChatId, userId)
            }
        }
        super.onPause()
    }

    // Resets the unseen message count of the chat in the user's document.
    private fun markChatSeen(chatRef: String, userId: String) {
        // The merge option writes only the nested unseen count under
        // users/{userId}.chats.{chatRef}, leaving the document's other fields and chats untouched.
        FirebaseFirestore.getInstance()
            .collection("users")
            .document(userId)
            .set(
                mapOf("chats" to mapOf(chatRef to mapOf(UserChat::unseenCount.name to 0))),
                SetOptions.merge()
            )
    }

    /**
     * Updates both the local id and the app-wide one, so the next onPause marks this chat as seen
     * and clears it.
     */
    fun setActiveChat(id: String) {
        chatId = id
        App.getInstance().activeChatId = id
    }
}
