/*
 * Hosts the React Native "EditItem" screen and supplies native helpers that the screen can use: an
 * image picker and a user picker for a horse. Picked images go back to React as an
 * "onImagesPicked" event of file URIs. showUserPicker opens a dialog seeded with the signed-in
 * user and then fills it with the horse's other users from Firestore. It hands the chosen entry to
 * a callback as a UserProfile. onCreate adds the signed-in user's id to the launch options before
 * starting React.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.facebook.react.bridge.Arguments
import app.lannetro.AppUtils
import app.lannetro.ImageUtils
import app.lannetro.ItemPickerDialog
import app.lannetro.PickerAdapter
import app.lannetro.PickerItem
import app.media.MediaPickerSheet
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.UserProfile
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.DataCache

class CalendarEditItem : ReactBaseActivity() {
    var nextButton: Button? = null
    var users: MutableList<PublicUserData> = mutableListOf()

    val imagePicker = MediaPickerSheet(this, false,
        onMediaReturned = { _, imageUri ->
        val array = Arguments.createArray()

        ImageUtils.getPathFromUri(applicationContext, imageUri)?.also {
            // A URI that gives no file path adds nothing, so React can receive an empty array.
            array.pushString("file://${it}")
        }

        val module = communicatorModule()
        module?.sendEvent(
            reactNativeHost.reactInstanceManager?.currentReactContext,
            "onImagesPicked",
            array
        )
    })

    fun fetchHorseUsers(horseId: String?, adapter: PickerAdapter?) {
        // Cleared even when horseId is null, so a call without a horse leaves the list empty.
        users.clear()
        if (horseId == null) {
            return
        }
        // Matches profiles whose "horses" map holds this horse id set to true. The results arrive
        // asynchronously, after the dialog is already showing.
        AppUtils.getFirestore().collection("profiles").whereEqualTo("horses.${horseId}", true).get()
            .addOnSuccessListener { result ->
                var pickerItems = ArrayList<PickerItem>()
                for (document in result.documents) {
                    val user = document.toObject(PublicUserData::class.java!!)
                    val id =  document.id
                    // Profiles that fail to map, and the signed-in user (already listed as "me"),
                    // are skipped.
                    if (user != null && id != AppUtils.getCurrentUserId()) {
                        users.add(user)
                        // A null last name leaves a trailing space, for example "Anna ".
                        pickerItems.add(PickerItem(id, user.picture, "${user.firstName} ${user.lastName ?: ""}"))
                    }
                }

                // All items are added in one batch after the loop; with a null adapter only users
                // is filled.
                adapter?.addAll(pickerItems)
        }
    }

    fun showUserPicker(title: String?, horseId: String?, callback: (UserProfile) -> Unit) {
        var curUser = DataCache.instance.userData
        // Without cached user data no dialog opens and the callback is never called.
        if (curUser == null) return

        val initialItems = mutableListOf(PickerItem(curUser.id, curUser.picture, getString(R.string.calendar_me)))

        val dialog = ItemPickerDialog(this, initialItems)
        val adapter = dialog.showPicker(null, R.drawable.ic_rider_profile, title = title) {
            val isCurrentUser = AppUtils.getCurrentUserId() == it.id
            val user = UserProfile()
            // The name is rebuilt from the display text: "Anna Maria Berg" gives firstName "Anna"
            // and lastName "Berg", and "Anna " gives lastName "".
            val name = it.text.split(' ')
            user.id = it.id
            user.picture = it.image

            // The current user's entry shows the "me" label, so that user's names come from the
            // cache instead of the text.
            user.firstName = if (isCurrentUser) DataCache.instance.userData?.firstName else name.first()
            user.lastName = if (isCurrentUser) DataCache.instance.userData?.lastName else name.last()
            callback.invoke(user)
        }

        fetchHorseUsers(horseId, adapter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_calendar_edit_item)
        val reactNativeContainer =
            findViewById<FrameLayout>(R.id.react_native_calendar_edit_item)

        reactNativeContainer.addView(
            reactRootView()
        )

        val launchOptions = intent.getBundleExtra("params")
        // Puts the id into the same bundle that becomes the React props, which are passed directly
        // rather than nested under "params".
        launchOptions?.putString("userId", AppUtils.getCurrentUserId()) // default to the signed-in user

        val toolbar = findViewById<Toolbar?>(R.id.calendar_edit_item_toolbar)
        setSupportActionBar(toolbar)

        val navTitle = launchOptions?.getString("navbarTitle")
        supportActionBar?.title = navTitle
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        nextButton = findViewById(R.id.next_button)
        // This button is neither hidden nor disabled here, unlike on the other calendar screens. A
        // click only sends "onCalendarItemEdited", with no payload.
        nextButton?.setOnClickListener {
            val module = communicatorModule()
            module?.sendEvent(
                reactNativeHost.reactInstanceManager?.currentReactContext,
                "onCalendarItemEdited",
                null
            )

        }

        reactRootView()?.setBackgroundResource(R.color.background_react_grey)

        reactRootView()?.startReactApplication(
            instanceManager(),
            "EditItem",
            launchOptions
        )
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "EditItem")
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
