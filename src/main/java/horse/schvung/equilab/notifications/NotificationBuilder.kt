/*
 * Turns incoming push payloads, given as string maps or as plain title and text, into
 * NotificationHelper.NotificationMessage values and hands each one to the caller's
 * NotificationCallback. Every build method creates a PendingIntent that opens MainActivity with a
 * shared set of extras plus its own, and picks its text from string resources. Builders that show
 * a sender's face pass delivery to attachProfilePicture, and the message builder passes it to
 * loadBitmap. Both download from Firebase Storage, so the callback may run after the build method
 * has returned. Some builders check required keys first and return without delivering when one is
 * missing.
 */
package horse.schvung.equilab.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import com.google.firebase.storage.FirebaseStorage
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.network.App
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Holds only the context passed in. It is the package context for every Intent and PendingIntent
 * built here, and the resource source for some messages; others are read through
 * App.getInstance(). No other state is kept between calls, so one instance can serve any number of
 * payloads.
 */
class NotificationBuilder(val context: Context) {

    /**
     * Downloads the thumbnail stored under userprofile/<userId>/thumb in the bucket named by the
     * bucket_ref string, puts it on message.bitmap and then delivers. The message passed in is
     * changed in place. Each path that reaches a listener or the catch block delivers once, with
     * or without a picture, so callers hand delivery over entirely and must not call deliver
     * themselves.
     */
    fun attachProfilePicture(
        userId: String,
        notificationType: NotificationType,
        message: NotificationHelper.NotificationMessage,
        callback: FireNotificationService.NotificationCallback
    ) {
        try {
            // The suffix has no leading dot, so the file gets a name like images1234jpg. Decoding
            // below reads the file's content, not its name.
            val localFile = File.createTempFile("images", "jpg")
            val storage = FirebaseStorage.getInstance()
            // child() appends path segments, so userId u42 gives userprofile/u42/thumb under the
            // bucket root.
            val pictureRef =
                storage.getReferenceFromUrl(App.getInstance().getString(R.string.bucket_ref))
                    .child("userprofile").child(userId).child("thumb")
            // getFile is asynchronous: this method returns before either listener runs, and the
            // temp file stays on disk until one of them deletes it.
            pictureRef.getFile(localFile).addOnSuccessListener {
                // decodeFile returns null for data it cannot decode, so a thumbnail that exists
                // but cannot be read still leaves the bitmap null and the notification has no
                // picture.
                val myBitmap = BitmapFactory.decodeFile(localFile.path)
                message.bitmap = myBitmap
                // The file is deleted before delivery, since the bitmap is already in memory and
                // nothing reads the file afterwards.
                localFile.delete()
                callback.deliver(notificationType, message, context)
            }.addOnFailureListener {
                // A missing thumbnail or a network error is not fatal: the notification goes out
                // with whatever bitmap the message already held.
                localFile.delete()
                callback.deliver(notificationType, message, context)
            }
        } catch (e: IOException) {
            // Reached when the temp file cannot be created. Delivery then happens synchronously,
            // before this method returns.
            CrashReporter.recordNonFatal(Throwable("Failed to attach profile picture", e))
            e.printStackTrace()
            callback.deliver(notificationType, message, context)
        }
    }


    /**
     * Builds the challenge invite text from userName and challengeMonth and delivers it at once,
     * without a picture. Both keys are required; if either is missing, nothing is delivered and
     * the caller is not told. challengeId is optional and is passed on even when null.
     */
    fun buildChallengeInvite(
        data: Map<String, String>,
        notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        // Values are read with a nullable cast, so a missing key becomes null instead of throwing.
        val userName = data["userName"] as String?
        val challengeMonth = data["challengeMonth"] as String?
        val challengeId = data["challengeId"] as String?
        if (userName == null || challengeMonth == null) return

        val message = App.getInstance().getString(
            R.string.notifications_challenge_invite,
            userName,
            challengeMonth
        )
        // If MainActivity is already in the task, CLEAR_TOP closes the activities above it, so the
        // tap lands on that instance instead of stacking a new one on top.
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Every build method sets notificationId, NotificationClicked and NotificationType. These
        // extras are all the tap carries to MainActivity.
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("challengeId", challengeId)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)

        // From Android 12 (S), a PendingIntent must declare mutability, or creation throws
        // IllegalArgumentException. Below S the flag does not exist, so FLAG_MUTABLE is left
        // out. ONE_SHOT lets the intent be sent only once.
        val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        else
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        // Android matches PendingIntents by request code and intent, ignoring extras. If
        // getNotificationID returns the same code for two notifications, they share one
        // PendingIntent, and UPDATE_CURRENT gives the older notification the newer extras.
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationType.getNotificationID(null),
            intent,
            flag
        )

        // Named arguments are used here, so their order does not have to follow the constructor.
        completion.deliver(
            notificationType, NotificationHelper.NotificationMessage(
                content = message,
                contentIntent = contentIntent,
                title = null,
                bitmap = null
            ), context
        )

    }

    /**
     * Builds a chat-style message notification, titled by horse or stable, optionally with a
     * picture from a storage URL. No key is required: each missing key just becomes a null extra
     * or a null field.
     */
    fun buildMessageNotification(
        data: Map<String, String>,
        notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        val userName = data["userName"] as String?
        val message = data["message"] as String?
        val horseId = data["horseId"] as String?
        val stableId = data["stableId"] as String?
        val picture = data["picture"] as String? ?: ""


        var title: String? = null
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)
        // The horse name is the default title. It is read whether or not horseId is present.
        title = data["horseName"] as String?

        if (horseId != null) intent.putExtra("horseID", horseId)
        // A stable id replaces the title with stableName even when that key is missing. For
        // example, horseName Bella plus stableId s1, with no stableName, gives a null title.
        if (stableId != null) {
            intent.putExtra("stableID", stableId)
            title = data["stableName"] as String?
        }

        // Carries the same title that the notification shows.
        intent.putExtra("activityTitle", title)

        // Passed even when absent, as a null extra. userId below is only added when its key
        // exists.
        intent.putExtra("ownerId", data["ownerId"] as String?)
        if (data.containsKey("userId")) intent.putExtra(
            "userId",
            data["userId"] as String?
        )

        val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        else
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationType.getNotificationID(null),
            intent,
            flag
        )
        val notificationMessage: NotificationHelper.NotificationMessage
        // The fifth positional argument is the sender name with its first character upper-cased in
        // the device locale, so anna becomes Anna. Without userName it is null.
        notificationMessage = if (userName != null) NotificationHelper.NotificationMessage(
            title, message, null, contentIntent,
            userName.replaceFirstChar { it.uppercase(Locale.getDefault()) }
        ) else NotificationHelper.NotificationMessage(
            title, message, null, contentIntent, null
        )
        // With a picture, delivery waits for loadBitmap. loadBitmap passes null when the download
        // fails, so the message is still delivered, only without an image.
        if (picture.isNotEmpty())
            loadBitmap(picture) { bitmap ->
                notificationMessage.bitmap = bitmap
                completion.deliver(notificationType, notificationMessage, context)
            }
        else
            completion.deliver(notificationType, notificationMessage, context)
    }

    /**
     * Builds the new co-rider training notification and delivers it through attachProfilePicture
     * with the rider id, so the rider's thumbnail is added when it exists. rider and horseName are
     * required; riderName and training may be null.
     */
    fun buildCoriderTraining(
        data: Map<String, String>,
        notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        val rider = data["rider"] as String?
        if (rider == null) {
            return
        }
        val riderName = data["riderName"] as String?
        val training = data["training"] as String?
        val horse = data["horseName"] as String?

        if (horse == null) {
            // A missing horse name is reported as a non-fatal error, with the payload's horse
            // entry logged first, and then nothing is delivered.
            CrashReporter.log("corider horse name ${data["horse"]}")
            CrashReporter.recordNonFatal(Throwable("Horse for corider notification not found"))
            return
        }
        val title = App.getInstance().getString(
            (R.string.notifications_corider_new_training_title),
            riderName,
            horse
        )
        // The body text takes no arguments; only the title names the rider and the horse.
        val text = App.getInstance().getString(R.string.notifications_corider_new_training_text)
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("trainingId", training)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)


        // This is the only builder here whose pre-S flags leave out ONE_SHOT, so on those versions
        // its intent can be sent more than once.
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationType.getNotificationID(null),
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Delivery is left to attachProfilePicture. The rider value doubles as the profile id for
        // the thumbnail path.
        attachProfilePicture(
            rider, notificationType, NotificationHelper.NotificationMessage(
                title = title,
                content = text, contentIntent = contentIntent, bitmap = null
            ), completion
        )
    }

    /**
     * Builds a notification from caller-supplied title and text whose tap passes the navigation
     * string to MainActivity. It is delivered at once, without a picture. A null navigation is
     * still put as an extra.
     */
    fun buildNavigationNotification(
        title: String?, text: String?, navigation: String?,
        notificationType: NotificationType, completion: FireNotificationService.NotificationCallback
    ) {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("notificationNavigation", navigation)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationType.getNotificationID(null),
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )
        completion.deliver(
            notificationType,
            NotificationHelper.NotificationMessage(
                title = title, content = text, contentIntent = contentIntent,
                bitmap = null
            ),
            context
        )
    }

    /**
     * Builds the friend-request-accepted notice. When the payload has userId, it adds that user's
     * thumbnail before delivery.
     */
    fun buildFriendRequestAccepted(
        data: Map<String, String>,
        notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        val userName = data["userName"] as String?
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)
        // No UPDATE_CURRENT here: if a matching PendingIntent already exists, Android returns it
        // with its old extras instead of replacing them.
        val contentIntent = PendingIntent.getActivity(
            context, notificationType.getNotificationID(null), intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_ONE_SHOT

        )
        // Uses the constructor context for this resource, while most other builders read strings
        // through App.getInstance().
        val message = context.getString(R.string.notifications_friend_request_accepted, userName)
        val notification = NotificationHelper.NotificationMessage(
            title = null,
            content = message,
            contentIntent = contentIntent,
            bitmap = null
        )
        // With userId, the picture path delivers; without it, the notice goes out at once.
        if (data.containsKey("userId")) {
            val userId = data["userId"] as String?
            if (userId != null) {
                // The picture step is given the FriendRequestAccepted type, not the
                // notificationType argument, so deliver receives that fixed type on this path.
                attachProfilePicture(
                    userId,
                    NotificationType.FriendRequestAccepted,
                    notification,
                    completion
                )
            }
        } else completion.deliver(notificationType, notification, context)
    }

    /**
     * Downloads the file a Firebase Storage URL points to into a temp file, decodes it, and hands
     * the bitmap or null to callback. It serves message pictures, where the payload gives a full
     * storage URL rather than a user id.
     */
    fun loadBitmap(url: String, callback: (Bitmap?) -> Unit) {
        try {
            val localFile = File.createTempFile("images", "jpg")
            val storage = FirebaseStorage.getInstance()
            // getReferenceFromUrl throws IllegalArgumentException for a URL it cannot map to a
            // storage bucket; the catch below handles that case.
            val pictureRef = storage.getReferenceFromUrl(url)
            pictureRef.getFile(localFile).addOnSuccessListener {
                val myBitmap = BitmapFactory.decodeFile(localFile.path)
                localFile.delete()
                // callback runs from the download listener, after this method has returned. The
                // bitmap may be null if decoding failed.
                callback(myBitmap)
            }.addOnFailureListener {
                localFile.delete()
                callback(null)
            }
        } catch (e: java.lang.Exception) {
            // IOException comes from creating the temp file and IllegalArgumentException from a
            // bad URL. Each is reported and answered with a null bitmap, so the caller can still
            // deliver.
            if (e is IOException || e is IllegalArgumentException) {
                CrashReporter.recordNonFatal(
                    Throwable(
                        "Failed to get bitmap from picture ref",
                        e
                    )
                )
                e.printStackTrace()
                callback(null)
            }
        }
    }

    /**
     * Builds group post, like, comment and invite notices from userName and groupName, choosing
     * the text by notificationType. It delivers at once without a picture; postId and groupId are
     * passed as extras and may be null.
     */
    fun buildGroupPost(
        data: Map<String, String>,
        notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        val userName = data["userName"] as String?
        val groupName = data["groupName"] as String?
        val postId = data["postId"] as String?
        val groupId = data["groupId"] as String?
        val postOwnerId = data["postOwnerId"] as String?
        val messageResId = when (notificationType) {
            NotificationType.GroupPostCreated -> {
                R.string.notifications_new_group_post
            }

            NotificationType.GroupPostLike -> {
                R.string.notifications_new_group_post_like
            }

            NotificationType.GroupPostCommented -> {
                // Comments use one text when the post belongs to the current user and another
                // otherwise. For example, postOwnerId u1 with signed-in user u1 picks
                // notifications_new_group_post_comment. A missing postOwnerId never equals a
                // non-null current id, so it picks the other text.
                if (postOwnerId == AppUtils.getCurrentUserId()) R.string.notifications_new_group_post_comment else R.string.notifications_new_group_post_comment_other
            }

            NotificationType.GroupInvite -> {
                R.string.notifications_group_invite
            }

            else -> null
        }
        // Nothing is delivered when the name, the group or the resource is missing.
        if (userName == null || groupName == null || messageResId == null) return
        // Each chosen resource is given the same two arguments: user name, then group name.
        val message = App.getInstance().getString(messageResId, userName, groupName)

        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("postId", postId)
        intent.putExtra("groupId", groupId)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)


        val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        else
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        val contentIntent = PendingIntent.getActivity(
            context, notificationType.getNotificationID(null), intent, flag
        )

        completion.deliver(
            notificationType, NotificationHelper.NotificationMessage(
                content = message,
                contentIntent = contentIntent,
                title = null,
                bitmap = null
            ), context
        )
    }

    /**
     * Builds the started-riding or finished-riding notice about another user, and attaches that
     * user's thumbnail when userId is present.
     */
    fun buildRidingStatus(
        data: Map<String, String>, notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        val userName = data["userName"] as String?
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)
        if (data.containsKey("userId")) intent.putExtra(
            "userId",
            data["userId"] as String?
        )
        // Only the exact value active counts as started. A missing status or any other value, such
        // as paused, is treated as finished and passed on that way.
        val started = data.containsKey("status") && data["status"] == "active"
        intent.putExtra("status", if (started) "active" else "finished")
        val conflictIntent = PendingIntent.getActivity(
            context,
            notificationType.getNotificationID(null),
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val message = if (started) App.getInstance()
            .getString(R.string.notifications_started_riding, userName)
        else App.getInstance().getString(R.string.notifications_finished_riding, userName)

        val notification = NotificationHelper.NotificationMessage(
            title = null,
            content = message,
            contentIntent = conflictIntent,
            bitmap = null
        )
        // userId both adds the extra above and decides whether delivery goes through the picture
        // download.
        if (data.containsKey("userId")) {
            val userId = data["userId"] as String?
            if (userId != null) {
                attachProfilePicture(userId, notificationType, notification, completion)
            }
        } else completion.deliver(notificationType, notification, context)
    }

    /**
     * Builds a notification whose tap passes url to MainActivity as openWebsite. Title and text
     * come from the caller, and delivery is immediate.
     */
    fun buildWebsiteNotification(
        title: String?, text: String?, url: String,
        notificationType: NotificationType, completion: FireNotificationService.NotificationCallback
    ) {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("openWebsite", url)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationType.getNotificationID(null),
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT

        )
        completion.deliver(
            notificationType,
            NotificationHelper.NotificationMessage(
                title = title, content = text, contentIntent = contentIntent,
                bitmap = null
            ),
            context
        )
    }

    /**
     * Builds the safety-contact notice about another user's movement stopping or resuming. It
     * handles userId and the picture the same way as the riding status builder.
     */
    fun buildSafetyContactNotification(
        data: Map<String, String>, notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        val userName = data["userName"] as String?
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)
        if (data.containsKey("userId")) intent.putExtra(
            "userId",
            data["userId"] as String?
        )
        // Only the exact value resume counts as resumed. Anything else, including no status, is
        // passed on as stop and shows the no-movement text.
        val resumed =
            data.containsKey("status") && data["status"] == "resume"
        intent.putExtra(
            "status", if (resumed) "resume"
            else "stop"
        )
        val conflictIntent = PendingIntent.getActivity(
            context,
            notificationType.getNotificationID(null),
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val message = if (resumed) App.getInstance()
            .getString(R.string.notifications_safety_contact_movement_resume, userName)
        else App.getInstance()
            .getString(R.string.notifications_safety_contact_no_movement, userName)
        val notification = NotificationHelper.NotificationMessage(
            title = null,
            content = message,
            contentIntent = conflictIntent,
            bitmap = null
        )
        if (data.containsKey("userId")) {
            val userId = data["userId"] as String?
            if (userId != null) {
                attachProfilePicture(userId, notificationType, notification, completion)
            }
        } else {
            completion.deliver(notificationType, notification, context)
        }
    }

    /**
     * Builds the comment or like notice on a training post, and adds the sender's thumbnail when
     * the payload has userId.
     */
    fun buildSocialCommentLike(
        data: Map<String, String>, notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        val userName = data["userName"] as String?
        val postContentMap = data["userId"] as String?
        val trainingId = data["trainingId"] as String?
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("postContentMap", postContentMap)
        intent.putExtra("trainingId", trainingId)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationType.getNotificationID(null),
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Only SocialComment gets the comment text; every other type passed here gets the like
        // text.
        val message: String = if (notificationType == NotificationType.SocialComment) {
            context.getString(
                R.string.notifications_new_comment,
                userName
            )
        } else {
            context.getString(
                R.string.notifications_new_like,
                userName
            )
        }
        val notification = NotificationHelper.NotificationMessage(
            title = null,
            content = message,
            contentIntent = contentIntent,
            bitmap = null
        )
        // The same userId entry is read again here, as the sender whose thumbnail is fetched.
        if (data.containsKey("userId")) {
            val senderId = data["userId"] as String?
            if (senderId != null) {
                attachProfilePicture(senderId, notificationType, notification, completion)
            }
        } else {
            completion.deliver(notificationType, notification, context)
        }
    }

    /**
     * Builds the pending friend request notice. It works like the accepted builder except for its
     * text and the fixed type used on the picture path.
     */
    fun buildFriendRequestPending(
        data: Map<String, String>,
        notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        val userName = data["userName"] as String?
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)
        // As with the accepted notice, UPDATE_CURRENT is not set, so an existing matching
        // PendingIntent keeps its old extras.
        val conflictIntent = PendingIntent.getActivity(
            context, notificationType.getNotificationID(null), intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_ONE_SHOT

        )
        val message = context.getString(R.string.notifications_friend_request_pending, userName)
        val notification = NotificationHelper.NotificationMessage(
            title = null,
            content = message,
            contentIntent = conflictIntent,
            bitmap = null
        )
        if (data.containsKey("userId")) {
            val userId = data["userId"] as String?
            if (userId != null) {
                // When the picture path is taken, delivery uses the SocialFriendRequest type
                // rather than the notificationType argument.
                attachProfilePicture(
                    userId,
                    NotificationType.SocialFriendRequest,
                    notification,
                    completion
                )
            }
        } else completion.deliver(notificationType, notification, context)
    }

    /**
     * Builds a trail invite that needs id, ownerId, trainingId and userName; if any one is
     * missing, nothing is delivered. Delivery is immediate, with no picture.
     */
    fun buildTrailInvite(
        data: Map<String, String>,
        notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        val id = data["id"] as String?
        val ownerId = data["ownerId"] as String?
        val trainingId = data["trainingId"] as String?
        val userName = data["userName"] as String?
        if (id == null || ownerId == null || trainingId == null || userName == null) return

        val message = App.getInstance().getString(R.string.notifications_trail_invite, userName)
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("id", id)
        intent.putExtra("ownerId", ownerId)
        intent.putExtra("trainingId", trainingId)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)

        val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        else
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationType.getNotificationID(null),
            intent,
            flag
        )

        completion.deliver(
            notificationType, NotificationHelper.NotificationMessage(
                content = message,
                contentIntent = contentIntent,
                title = null,
                bitmap = null
            ), context
        )

    }


    /**
     * Builds the training-done notice for the training named by trainingId, titled with the user
     * name, and delivers it through attachProfilePicture with that user's thumbnail. Without
     * userId nothing is delivered.
     */
    fun buildTrainingDone(
        data: Map<String, String>,
        notificationType: NotificationType,
        completion: FireNotificationService.NotificationCallback
    ) {
        val userId = data["userId"] as String?
        if (userId == null) return
        val user = data["userName"] as String?
        val trainingId = data["trainingId"] as String?
        val title = App.getInstance().getString(
            (R.string.notifications_training_done_title),
            user
        )
        // Reuses the co-rider training body text; only the title differs from that notice.
        val text = App.getInstance().getString(R.string.notifications_corider_new_training_text)
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationId", notificationType.id)
        intent.putExtra("trainingId", trainingId)
        intent.putExtra("NotificationClicked", true)
        intent.putExtra("NotificationType", notificationType.analyticsNotification)


        val contentIntent = PendingIntent.getActivity(
            context,
            notificationType.getNotificationID(null),
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )
        attachProfilePicture(
            userId, notificationType, NotificationHelper.NotificationMessage(
                title = title,
                content = text,
                contentIntent = contentIntent,
                bitmap = null
            ), completion
        )
    }
}
