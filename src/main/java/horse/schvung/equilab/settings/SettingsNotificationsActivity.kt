/*
 * Shows the notification settings screen and keeps each switch in step with its NotificationType
 * flag. Turning a switch on may first go through a runtime permission request sent by
 * permissionLauncher with PermissionContract. The result comes back through onPermissionResult.
 * Every path ends in saveNotification, which sets the switch, merges the choice into the signed-in
 * user's Firestore document, updates the type's local flag and sends an analytics event. The
 * contract keeps the switch and type of the latest launch in its own fields, so each result is
 * paired with the most recent request.
 */
package horse.schvung.equilab.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsSetting
import app.ui.binding.NotificationSettingsBinding
import app.ui.binding.SettingsNotificationsBinding

/**
 * Controls the view for notifications.
 */
class SettingsNotificationsActivity : AppCompatActivity() {
    private lateinit var binding: SettingsNotificationsBinding
    private lateinit var contentBinding: NotificationSettingsBinding
    /**
     * Registered as a property initializer, so it exists before the activity starts, as the result
     * API requires. Every permission request on this screen uses it, and each result ends in
     * onPermissionResult.
     */
    private val permissionLauncher: ActivityResultLauncher<PermissionInput> =
        registerForActivityResult(PermissionContract()) { onPermissionResult(it) }

    /**
     * A request for POST_NOTIFICATIONS alone saves that single grant. Any other map, including the
     * empty one returned when the request was cancelled, takes the location branch.
     */
    private fun onPermissionResult(result: PermissionResult) {
        if (result.permissionResults.size == 1 &&
            result.permissionResults.keys.first() == Manifest.permission.POST_NOTIFICATIONS
        ) {
            saveNotification(result.`switch`, result.permissionResults.values.first(), result.notificationType)
        } else {
            // Both location permissions must be granted. For example, {BACKGROUND: false, FINE:
            // true} saves false, and an empty map saves false because both lookups fall back to
            // false.
            val fineLocation = result.permissionResults[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
            val backgroundLocation =
                result.permissionResults[Manifest.permission.ACCESS_BACKGROUND_LOCATION] ?: false
            saveNotification(result.`switch`, fineLocation && backgroundLocation, result.notificationType)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsNotificationsBinding.inflate(layoutInflater)
        contentBinding = binding.settingsContent
        setContentView(binding.root)

        if (DataCache.getInstance().userData == null) {
            // No user data loaded: open the main activity
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }

        val notificationToolbar: Toolbar = binding.notificationToolbar
        notificationToolbar.setNavigationIcon(R.drawable.ic_navigation_arrow_back)
        notificationToolbar.setTitle(R.string.settings_notifications)
        notificationToolbar.setNavigationOnClickListener { navigateBack(it) }

        // The training-done row is hidden, but its switch is still bound below.
        contentBinding.trainingDoneRel.visibility = View.GONE
        bindSwitch(contentBinding.trainingDoneNotification, NotificationType.TrainingDone)
        bindLocationSwitch(contentBinding.nearStableNotifications, NotificationType.NearStable)
        bindSwitch(contentBinding.weeklySummary, NotificationType.WeeklySummary)
        bindSwitch(contentBinding.coriderNotification, NotificationType.CoRider)
        bindSwitch(contentBinding.friendRequests, NotificationType.SocialFriendRequest)
        bindSwitch(contentBinding.liveTracking, NotificationType.LiveTracking)
    }

    private fun navigateBack(view: View?) {
        finish()
    }

    /**
     * The initial state is set before the listener is attached, so restoring the stored flag does
     * not trigger a save.
     */
    private fun bindSwitch(switch: Switch, type: NotificationType) {
        switch.isChecked = (type.isEnabled)

        switch.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            onSwitchChanged(
                switch,
                type,
                button,
                isChecked
            )
        }
    }

    private fun onSwitchChanged(
        switch: Switch,
        type: NotificationType,
        compoundButton: CompoundButton?,
        isChecked: Boolean
    ) {
        // Above S_V2, turning a switch on asks for POST_NOTIFICATIONS first, and the grant result
        // decides the saved value. Turning a switch off never needs a permission and is saved
        // directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && isChecked) {
            permissionLauncher.launch(PermissionInput(arrayOf((Manifest.permission.POST_NOTIFICATIONS)), switch, type))
        } else {
            saveNotification(switch, isChecked, type)
        }
    }

    private fun bindLocationSwitch(switch: Switch, type: NotificationType) {
        // The permission is read once at bind time and captured by the listener below. A grant
        // made later on this screen does not change the captured value.
        val backgroundLocationUnlocked = ContextCompat.checkSelfPermission(
            App.getInstance(), Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Only on Android Q does the switch also require the background location grant to show as
        // on.
        switch.isChecked = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            backgroundLocationUnlocked && type.isEnabled
        } else {
            type.isEnabled
        }

        switch.setOnCheckedChangeListener { compoundButton: CompoundButton?, b: Boolean ->
            onLocationSwitchChanged(
                backgroundLocationUnlocked,
                switch,
                type,
                compoundButton,
                b
            )
        }
    }

    private fun onLocationSwitchChanged(
        backgroundLocationUnlocked: Boolean,
        switch: Switch,
        type: NotificationType,
        compoundButton: CompoundButton?,
        isChecked: Boolean
    ) {
        // On Q, turning the switch on without background location first shows an explanation
        // dialog. Approving requests both location permissions. Cancelling turns the switch back
        // off, which fires this listener again with false and saves the type as disabled.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isChecked && !backgroundLocationUnlocked) {
            val dialog = (AlertDialog.Builder(this)
                .setMessage(R.string.settings_background_location_message)
                .setPositiveButton(R.string.general_approve) { di: DialogInterface, which: Int ->
                    requestBackgroundLocation(switch, type, di, which)
                }
                .setNegativeButton(getString(R.string.general_cancel)) { di: DialogInterface, which: Int ->
                    cancelLocationRequest(switch, di, which)
                }).create()
            dialog.show()
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && isChecked) {
            permissionLauncher.launch(PermissionInput(arrayOf((Manifest.permission.POST_NOTIFICATIONS)), switch, type))
        } else {
            saveNotification(switch, isChecked, type)
        }
    }

    private fun cancelLocationRequest(switch: Switch, di: DialogInterface, which: Int) {
        switch.isChecked = (false)
        di.dismiss()
    }

    private fun requestBackgroundLocation(
        switch: Switch,
        type: NotificationType,
        di: DialogInterface,
        which: Int
    ) {
        // The result map is keyed by permission name, so the order of this array does not matter
        // to onPermissionResult.
        val permissions = arrayOf<String>(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val input = PermissionInput(permissions, switch, type)
        permissionLauncher.launch(input)
        di.dismiss()
    }

    /**
     * The switch is set first so it matches the saved value even when a permission was refused.
     * The Firestore write and the local flag change happen only when a user is signed in. The
     * analytics event below is sent either way.
     */
    private fun saveNotification(switch: Switch, isChecked: Boolean, type: NotificationType) {
        switch.isChecked = (isChecked)
        FirebaseAuth.getInstance().uid?.let {
            val document = UserData.documentRef(it)

            // SetOptions.merge updates only this key inside the notifications map and leaves the
            // other types and fields of the document in place. The write is not awaited, so the
            // local flag changes whether or not it succeeds.
            val values: Map<String, Any> = mapOf("notifications" to mapOf(type.id to isChecked))
            document.set(values, SetOptions.merge())
            type.setEnabled(isChecked)
        }
        // TrainingDone and any other unlisted type fall to the empty branch and send no event.
        when (type) {
            NotificationType.WeeklySummary -> SegmentAnalyticsSetting.Notifications.TrainingSummary(isChecked).trackSettingEdited()
            NotificationType.CoRider -> SegmentAnalyticsSetting.Notifications.CoriderTraining(isChecked).trackSettingEdited()
            NotificationType.SocialFriendRequest -> SegmentAnalyticsSetting.Notifications.CoriderTraining(isChecked).trackSettingEdited()
            NotificationType.LiveTracking -> SegmentAnalyticsSetting.Notifications.LiveTracking(isChecked).trackSettingEdited()
            NotificationType.NearStable -> SegmentAnalyticsSetting.Notifications.NearStable(isChecked).trackSettingEdited()
            else -> { }
        }
    }

    /**
     * Carries the switch and type through the permission request, so the result can be applied to
     * the switch that started it. Equality compares the array by reference, while the hash and
     * text use its contents.
     */
    class PermissionInput(
        val permissions: Array<String>,
        val switch: Switch,
        val notificationType: NotificationType
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            } else if (other !is PermissionInput) {
                return false
            } else {
                return other.permissions == permissions && other.switch == switch && other.notificationType == this.notificationType
            }
        }

        override fun hashCode(): Int {
            return 31 * (31 * permissions.contentHashCode() + switch.hashCode()) + notificationType.hashCode()
        }

        override fun toString(): String {
            return "Input(permissions=${permissions.contentToString()}, switch=$switch, notificationType=$notificationType)"
        }

    }

    /**
     * Maps each requested permission name to whether it was granted, together with the switch and
     * type from the matching input.
     */
    private class PermissionResult(
        val permissionResults: Map<String, Boolean>,
        val switch: Switch,
        val notificationType: NotificationType
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            } else if (other !is PermissionResult) {
                return false
            } else {
                return other.permissionResults == permissionResults && other.switch == switch && other.notificationType == this.notificationType
            }

        }

        override fun hashCode(): Int {
            return 31 * (31 * permissionResults.hashCode() + switch.hashCode()) + notificationType.hashCode()
        }

        override fun toString(): String {
            return "Result(permissionResults=$permissionResults, switch=$switch, notificationType=$notificationType)"
        }

    }

    /**
     * A single instance lives in the launcher. createIntent overwrites switch and notificationType
     * on every launch, and parseResult reads them back. Calling parseResult before any
     * createIntent would throw, because the lateinit fields would not be set yet.
     */
    private class PermissionContract : ActivityResultContract<PermissionInput, PermissionResult>() {
        private lateinit var switch: Switch
        private lateinit var notificationType: NotificationType

        override fun createIntent(context: Context, input: PermissionInput): Intent {
            return createPermissionIntent(context, input)
        }

        private fun createPermissionIntent(context: Context, input: PermissionInput): Intent {
            switch = input.switch
            notificationType = input.notificationType
            // Uses the same action and extra as RequestMultiplePermissions, so the system shows
            // its standard permission dialog.
            return Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, input.permissions)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): PermissionResult {
            // A non-OK result, a missing intent or missing extras all give an empty map, which
            // onPermissionResult saves as disabled.
            if (resultCode != Activity.RESULT_OK) return PermissionResult(
                mapOf(), switch, notificationType
            )
            if (intent == null) return PermissionResult(mapOf(), switch, notificationType)

            val permissions = intent.getStringArrayExtra(
                ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS
            )
            val grantResults = intent.getIntArrayExtra(
                ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS
            )
            if (grantResults == null || permissions == null) return PermissionResult(
                mapOf(), switch, notificationType
            )

            // Pairs names with grants by position. For example, [BACKGROUND, FINE] with
            // [PERMISSION_DENIED, PERMISSION_GRANTED] becomes {BACKGROUND: false, FINE: true}. If
            // the arrays differ in length, zip stops at the shorter one.
            val grantState = grantResults.map { it == PackageManager.PERMISSION_GRANTED }
            return PermissionResult(
                permissions.toList().zip(grantState).toMap(),
                switch, notificationType
            )
        }
    }

}
