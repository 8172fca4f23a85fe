/*
 * Shows a user profile inside UserProfileFragment and, when the profile belongs to someone else,
 * drives the friend-request and live-tracking menu through Firestore documents kept under each
 * user's relationships and notifications subcollections. A menu tap goes through runWhenOnline,
 * which shows the loading overlay, then to an action method that launches concurrent Firestore
 * writes or deletes bridged to suspend functions. The action reports a failed flag to updateMenu,
 * which re-reads the relationship, sets which menu items are visible and hides the overlay. menuAc
 * must be assigned in onCreateOptionsMenu before updateMenu runs, and the relationship field holds
 * the last relationship document read, which later actions use for the notification id.
 */
package horse.schvung.equilab.social

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.SetOptions
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Relationship
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.settings.EditUserActivity
import app.lannetro.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class UserProfileActivity : AppCompatActivity() {

  /**
   * Assigned in onCreateOptionsMenu; updateMenu reads it, so calling updateMenu before the menu is
   * created throws UninitializedPropertyAccessException.
   */
  lateinit var menuAc: Menu
  /**
   * Set only when observeRelationship finds a document, so a missing document leaves the previous
   * value in place; answerFriendRequest and clearRelationship take the notification id from it.
   */
  private var relationship: Relationship? = null

  /**
   * Writes the same pending record into both users' relationships documents, with userId marking
   * who sent the request, and adds a friendRequest notification for the receiver. The callback
   * receives true when any write failed; if either id is null nothing runs and the callback is
   * never called.
   */
  private fun sendFriendRequest(callbackFunction: (Boolean) -> Unit) {
    val date = Date()
    val myUserID = AppUtils.getCurrentUserId()
    val clickedUserID = intent.getStringExtra("userID")
    val documentMap = HashMap<String, Any>()
    val relationshipMap = HashMap<String, Any>()

    if (myUserID != null && clickedUserID != null) {
      documentMap["userId"] = myUserID
      documentMap["receiverId"] = clickedUserID
      documentMap["type"] = "friendRequest"
      documentMap["date"] = date

      relationshipMap["userId"] = myUserID
      relationshipMap["requestedAt"] = date
      relationshipMap["status"] = "pending"
      // For sender "a" and receiver "b" this gives "ab", the same id
      // writeNotification(clickedUserID, myUserID, ...) uses as the document name (sender +
      // sendTo), so a later delete can find the notification.
      relationshipMap["notification"] = myUserID + clickedUserID

      // track friend added event
      SegmentAnalyticsEvent.FriendAdded.trackEvent(
        mapOf(
          "method" to "Profile",
          "friend_id" to clickedUserID
        )
      )

      // The async blocks start together on the main thread and each suspends on its Firestore
      // listener, so the writes run concurrently rather than one after another.
      CoroutineScope(Dispatchers.Main).launch {
        val notificationExists = async { notificationExists(clickedUserID, myUserID) }
        val wroteOutgoing = async { writeRelationship(myUserID, clickedUserID, relationshipMap) }
        val wroteIncoming = async { writeRelationship(clickedUserID, myUserID, relationshipMap) }
        // if notification exists do not write again
        val wroteNotification = async {
          // Only this block waits for the existence check; a failed read counts as "not existing",
          // so the notification is written anyway with a merge.
          if (notificationExists.await()) {
            true
          } else {
            writeNotification(clickedUserID, myUserID, documentMap)
          }
        }
        // The result is inverted, so true means failure. && stops at the first false, but the
        // remaining writes have already started and still finish.
        callbackFunction(!(wroteOutgoing.await() && wroteIncoming.await() && wroteNotification.await()))
      }
    }
  }

  /**
   * Changes only the liveTracking field of the clicked user's copy of the relationship
   * (clicked/relationships/me); the current user's copy is not touched. Firestore update fails
   * when that document does not exist, which reaches the callback as true.
   */
  private fun updateLiveTracking(enabled: Boolean, callbackFunction: (Boolean) -> Unit) {
    val myUserID = AppUtils.getCurrentUserId()
    val clickedUserID = intent.getStringExtra("userID")
    if (myUserID != null && clickedUserID != null) {
      val firestoreReferenceUserData = UserData.documentRef(userId = clickedUserID)
      val firestoreReferenceRelationship = firestoreReferenceUserData
        .collection("relationships")
        .document(myUserID)
      val relationshipMap = HashMap<String, Any>()
      relationshipMap["liveTracking"] = enabled
      CoroutineScope(Dispatchers.Main).launch {
        val updateLiveTracking = async {
          suspendCoroutine<Boolean> { continuation ->
            firestoreReferenceRelationship.update(relationshipMap).addOnCompleteListener { task ->
              continuation.resume(task.isSuccessful)
            }
          }
        }
        callbackFunction(!updateLiveTracking.await())
      }
    }
  }

  /**
   * The overlay is shown before the connectivity check; on the offline path showNoInternet hides
   * it again, while on the online path it stays up until updateMenu or showNoInternet runs.
   */
  private fun runWhenOnline(function: () -> Unit) {
    setLoading(true)
    if (AppUtils.hasInternet(this)) {
      function()
    } else {
      showNoInternet()
    }
  }

  /**
   * A read failure resumes with false, so callers treat an unreadable notification the same as a
   * missing one.
   */
  private suspend fun notificationExists(sendTo: String, sendFrom: String): Boolean = suspendCoroutine { continuation ->
    UserData.documentRef(userId = sendTo)
      .collection("notifications")
      .document(sendFrom + sendTo)
      .get()
      .addOnSuccessListener { documentSnapshot ->
        continuation.resume(documentSnapshot.exists())
      }
      .addOnFailureListener {
        continuation.resume(false)
      }
  }

  /**
   * With no id given, the document name falls back to sendFrom + sendTo; for a decline, sendFrom
   * is the requester, which matches the id sendFriendRequest wrote.
   */
  private suspend fun deleteNotification(sendTo: String, sendFrom: String, notificationId: String?): Boolean {
    val firebaseReference = UserData.documentRef(userId = sendTo)
      .collection("notifications")
      .document(notificationId ?: sendFrom + sendTo)
    return suspendCoroutine { continuation ->
      firebaseReference.delete().addOnCompleteListener { task ->
        continuation.resume(task.isSuccessful)
      }
    }
  }

  /**
   * The id sender + sendTo is the same for every write between the same pair, and merge overwrites
   * only the given fields, so a repeated write updates the existing notification.
   */
  private suspend fun writeNotification(sendTo: String, sender: String, data: HashMap<String, Any>): Boolean {
    val firebaseReference = UserData.documentRef(userId = sendTo)
      .collection("notifications")
      .document(sender + sendTo)
    return suspendCoroutine { continuation ->
      firebaseReference.set(data, SetOptions.merge()).addOnCompleteListener { task ->
        continuation.resume(task.isSuccessful)
      }
    }
  }

  /**
   * The record lives under the sendFrom user and is named after sendTo. Merge keeps fields already
   * there, such as requestedAt and userId, when answerFriendRequest later adds status and a
   * timestamp.
   */
  private suspend fun writeRelationship(
    sendFrom: String,
    sendTo: String,
    data: HashMap<String, Any>
  ): Boolean {
    val firebaseReference = UserData.documentRef(userId = sendFrom)
      .collection("relationships")
      .document(sendTo)
    return suspendCoroutine { continuation ->
      firebaseReference.set(data, SetOptions.merge()).addOnCompleteListener { task ->
        continuation.resume(task.isSuccessful)
      }
    }
  }

  /**
   * Firestore reports success when deleting a document that does not exist, so removing an absent
   * record does not count as a failure.
   */
  private suspend fun deleteRelationship(
    sendFrom: String,
    sendTo: String
  ): Boolean {
    val firebaseReference = UserData.documentRef(sendFrom)
      .collection("relationships")
      .document(sendTo)
    return suspendCoroutine { continuation ->
      firebaseReference.delete().addOnCompleteListener { task ->
        continuation.resume(task.isSuccessful)
      }
    }
  }


  /**
   * Makes a single read of the clicked user's copy of the relationship, not a live listener. On
   * failure the callback is not called; showNoInternet hides the overlay and leaves the menu as it
   * was.
   */
  private fun observeRelationship(callbackFunction: (Relationship?) -> Unit) {
    val myUserID = AppUtils.getCurrentUserId()
    val clickedUserID = intent.getStringExtra("userID")
    if (myUserID != null && clickedUserID != null) {
      val firestoreReferenceUserData = UserData.documentRef(userId = clickedUserID)
      val firestoreReferenceRelationship = firestoreReferenceUserData
        .collection("relationships")
        .document(myUserID)
      firestoreReferenceRelationship.get().addOnSuccessListener { documentSnapshot ->
        if(documentSnapshot.exists()) {
          relationship = documentSnapshot.toObject(Relationship::class.java)
          callbackFunction(relationship)
        }else {
          callbackFunction(null)
        }
      }.addOnFailureListener {
        showNoInternet()
      }
    }
  }

  /**
   * Merges the new status and a timestamp into both relationship copies. On accept it turns the
   * receiver's request notification into friendRequestApproved and writes a friendRequestAccepted
   * notification for the requester. On decline it deletes the request notification. The callback
   * receives true on any failure.
   */
  private fun answerFriendRequest(
    accepted: Boolean,
    callbackFunction: (Boolean) -> Unit
  ) {
    // receiver will write to notification and they both will write relationship data
    val myUserID = AppUtils.getCurrentUserId()
    val clickedUserID = intent.getStringExtra("userID")
    val notificationID = relationship?.notification
    val date = Date()

    if (myUserID != null && clickedUserID != null) {
      val documentMapFriendAccepted = HashMap<String, Any>()
      documentMapFriendAccepted["userId"] = myUserID
      documentMapFriendAccepted["type"] = "friendRequestAccepted"
      documentMapFriendAccepted["date"] = date

      val documentMapYouApproved = HashMap<String, Any>()
      documentMapYouApproved["userId"] = clickedUserID
      documentMapYouApproved["type"] = "friendRequestApproved"
      documentMapYouApproved["date"] = date

      val relationshipMap = HashMap<String, Any>()
      relationshipMap["status"] = if (accepted) {
        "accepted"
      } else {
        "denied"
      }
      // Accepting stores the time under "acceptedAt" and declining under "deniedAt", so a record
      // keeps requestedAt plus exactly one answer time.
      relationshipMap[if (accepted) "acceptedAt" else "deniedAt"] = date


      CoroutineScope(Dispatchers.Main).launch {
        // book keeping of notifications and friends
        val wroteFriendRelationship = async { writeRelationship(myUserID, clickedUserID, relationshipMap) }
        val wroteSecondMyRelationship = async { writeRelationship(clickedUserID, myUserID, relationshipMap) }
        // if accepted keep the notification for that user to see and write relationship as accepted
        // if declined remove the notification and also write a relationship record to firestore
        val wroteCreatorNotification = async {
          // On accept this merges into the current user's notification named clickedUserID +
          // myUserID, the same document the request created, replacing its type and userId.
          if (accepted) {
            writeNotification(
              sendTo = myUserID,
              sender = clickedUserID,
              data = documentMapYouApproved
            )
          } else {
            deleteNotification(
              sendTo = myUserID,
              sendFrom = clickedUserID,
              notificationId = notificationID
            )
          }
        }
        // Despite its name this writes the requester's friendRequestAccepted notification; on
        // decline nothing is written and it counts as success so the combined result is not
        // affected.
        val wroteMyRelationship = async {
          if (!accepted) {
            true
          } else {
            writeNotification(clickedUserID, myUserID, documentMapFriendAccepted)
          }
        }
        // end of book keeping

        callbackFunction(
          !(wroteFriendRelationship.await() && wroteCreatorNotification.await() && wroteMyRelationship.await() && wroteSecondMyRelationship.await())
        )
      }
    }
  }

  /**
   * Deletes both relationship copies. With isOldUser, which the cancel-request item passes, it
   * also deletes the request notification in the clicked user's notifications using the cached id.
   * Removing a friend passes false and leaves notifications alone.
   */
  private fun clearRelationship(
    isOldUser: Boolean,
    callbackFunction: (Boolean) -> Unit
  ) {
    val myUserID = AppUtils.getCurrentUserId()
    val clickedUserID = intent.getStringExtra("userID")
    val notificationID = relationship?.notification
    if (myUserID != null && clickedUserID != null) {
      CoroutineScope(Dispatchers.Main).launch {
        val myRelationshipRemoved = async { deleteRelationship(myUserID, clickedUserID) }
        val creatorRelationshipRemoved = async { deleteRelationship(clickedUserID, myUserID) }
        // If no relationship was cached or it has no notification field, the notification delete
        // is skipped and only the relationship deletes decide the result.
        if (isOldUser && notificationID != null) {
          val creatorNotificationRemoved =
            async { deleteNotification(clickedUserID, myUserID, notificationID) }
          // A failed notification delete reports failure at once without waiting for the
          // relationship deletes, which keep running.
          if (!creatorNotificationRemoved.await()) {
            callbackFunction(true)
            return@launch
          }
        }
        callbackFunction(!(creatorRelationshipRemoved.await() && myRelationshipRemoved.await()))
      }
    }
  }

  private fun setLoading(loading: Boolean) {
    val progressVisibility = if (loading) View.VISIBLE else View.GONE
    findViewById<RelativeLayout>(R.id.loading_userprofile).visibility = progressVisibility
  }

  private fun showNoInternet() {
    setLoading(false)
    Toast.makeText(
      this,
      this.getString(R.string.general_no_internet_connection),
      Toast.LENGTH_LONG
    ).show()
  }

  /**
   * On failure it only shows the toast and hides the overlay, leaving the menu as it was.
   * Otherwise it looks up the items now and sets their visibility after the relationship read
   * returns.
   */
  private fun updateMenu(failed: Boolean) {
    if (failed) {
      showNoInternet()
    } else {
      val add = menuAc.findItem(R.id.menu_add_friend)
      val revoke = menuAc.findItem(R.id.menu_remove_friend)
      val request = menuAc.findItem(R.id.menu_friend_request)
      val accept = menuAc.findItem(R.id.menu_friend_request_accept)
      val decline = menuAc.findItem(R.id.menu_friend_request_decline)
      val cancel = menuAc.findItem(R.id.menu_friend_request_cancel)
      val disableTracking = menuAc.findItem(R.id.menu_friend_live_tracking_disable)
      val enableTracking = menuAc.findItem(R.id.menu_friend_live_tracking_access)
      // The cases are checked in order: no record or denied shows only "add"; pending shows the
      // request item plus accept/decline or cancel; accepted shows revoke and at most one tracking
      // toggle. Any other status changes nothing.
      observeRelationship { relationship ->
        val myUserID = AppUtils.getCurrentUserId()
        // When no user is signed in, no item changes, but the overlay is still hidden below.
        if (myUserID != null) {
          if(relationship == null || relationship.status == "denied") {
            // not initiated
            add.isVisible = true
            request.isVisible = false
            accept.isVisible = false
            decline.isVisible = false
            cancel.isVisible = false
            enableTracking.isVisible = false
            disableTracking.isVisible = false
            revoke.isVisible = false
          } else if (relationship.status == "pending") {
            // someone was requested
            request.isVisible = true
            enableTracking.isVisible = false
            disableTracking.isVisible = false
            add.isVisible = false
            // userId holds the sender of the request, so if it is the clicked user (for example
            // "b" while viewing as "a"), the viewer is the receiver and may answer.
            if (relationship.userId != myUserID) {
              // if clicked user is creator show answer request
              accept.isVisible = true
              decline.isVisible = true
              cancel.isVisible = false
            } else {
              // if this user is creator show cancel request
              accept.isVisible = false
              decline.isVisible = false
              cancel.isVisible = true
            }
          } else if (this.relationship?.status == "accepted") {
            // friends already
            revoke.isVisible = true
            request.isVisible = false
            add.isVisible = false
            accept.isVisible = false
            decline.isVisible = false
            cancel.isVisible = false
            // Premium users see exactly one toggle, chosen by the stored liveTracking flag;
            // everyone else sees neither.
            if (AppUtils.hasPremium()) {
              if (relationship.liveTracking) {
                disableTracking.isVisible = true
                enableTracking.isVisible = false
              } else {
                enableTracking.isVisible = true
                disableTracking.isVisible = false
              }
            } else {
              disableTracking.isVisible = false
              enableTracking.isVisible = false
            }
          }
        }
        // set loading false when live tracking is ready to respond in menu
        setLoading(false)
      }
    }
  }

  /**
   * The profile content is supplied entirely by the fragment added to R.id.container under the tag
   * "profileFragment".
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_user_profile)

    val fragmentManager = supportFragmentManager
    val fragmentTransaction = fragmentManager.beginTransaction()

    val transFragment = UserProfileFragment()
    fragmentTransaction.add(R.id.container, transFragment, "profileFragment")

    fragmentTransaction.commit()
  }

  /**
   * Another user's profile gets the person menu, and updateMenu starts the relationship read that
   * fills it. With no userID extra, or with one equal to the current id, the tab menu is shown
   * with settings hidden and edit kept visible.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    this.menuAc = menu

    // create menu if user is in other user profile
    if (intent.hasExtra("userID") && intent.getStringExtra("userID") != AppUtils.getCurrentUserId()) {
      if (intent.getStringExtra("userID") != AppUtils.getCurrentUserId()) {
        menuInflater.inflate(R.menu.menu_person_profile, menu)
        updateMenu(failed = false)
      }
      return true
    }

    menuInflater.inflate(R.menu.menu_tab, menu)
    val settingsMenu = menu.findItem(R.id.menu_settings)
    val editMenu = menu.findItem(R.id.menu_edit)
    settingsMenu.isVisible = false
    editMenu.isVisible = true
    editMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    return true
  }

  /**
   * Each friend action runs only when online and passes its failed flag to updateMenu; cancelling
   * a request uses clearRelationship with isOldUser = true, while removing a friend uses false.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.menu_edit -> {
        val myIntent = Intent(this, EditUserActivity::class.java)
        this.startActivity(myIntent)
        true
      }

      R.id.menu_add_friend -> {
        runWhenOnline {
          sendFriendRequest { callback ->
            updateMenu(callback)
          }
        }
        true
      }

      R.id.menu_remove_friend -> {
        runWhenOnline {
          clearRelationship(isOldUser = false) { callback ->
            updateMenu(callback)
          }
        }
        true
      }

      R.id.menu_friend_request_accept -> {
        runWhenOnline {
          answerFriendRequest(accepted = true) { callback ->
            updateMenu(callback)
          }
        }
        true
      }

      R.id.menu_friend_request_cancel -> {
        runWhenOnline {
          clearRelationship(isOldUser = true) { callback ->
            updateMenu(callback)
          }
        }
        true
      }

      R.id.menu_friend_request_decline -> {
        runWhenOnline {
          answerFriendRequest(accepted = false) { callback ->
            updateMenu(callback)
          }
        }
        true
      }

      R.id.menu_friend_live_tracking_access -> {
        runWhenOnline {
          updateLiveTracking(enabled = true) { callback ->
            updateMenu(callback)
          }
        }
        true
      }

      R.id.menu_friend_live_tracking_disable -> {
        runWhenOnline {
          updateLiveTracking(enabled = false) { callback ->
            updateMenu(callback)
          }
        }
        true
      }

      else -> super.onOptionsItemSelected(item)
    }
  }

  /**
   * Up navigation closes this screen and returns to whatever is below it on the back stack.
   */
  override fun onSupportNavigateUp(): Boolean {
    finish()
    return true
  }

  override fun onResume() {
    // check if this user is current user
    val userID = intent.getStringExtra("userID")
    // A missing extra gives null, so viewing_self is true only if the current user id is also
    // null.
    val viewingSelf = userID == AppUtils.getCurrentUserId()
    SegmentAnalyticsScreen.UserProfile.trackScreen(
      mapOf(
        "user_id" to userID,
        "viewing_self" to viewingSelf
      )
    )
    super.onResume()
  }
}
