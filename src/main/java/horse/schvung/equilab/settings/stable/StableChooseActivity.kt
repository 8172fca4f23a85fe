/*
 * Lets the user either pick an existing stable from a map and a searchable list, or create a new
 * stable at a pinned map position. It finishes with result 20401 when a stable is chosen, 20400
 * when one is created, and 20402 on cancel. onCreate binds the views and requests the map.
 * onMapReady installs the map listeners, sets mapReady and starts the location chain, whose first
 * fix sets locationReady; stable markers are only created once both flags are true. Marker taps
 * store a stable id that selectStable consumes. toggleAddPanel switches to add mode,
 * pinCameraTarget fills newStable with coordinates and address, and createStable writes it to
 * Firestore, with the saving flag blocking a second write.
 */
package horse.schvung.equilab.settings.stable

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

import horse.schvung.equilab.R
import horse.schvung.equilab.TrainingStarter
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.TrainingSync2
import app.ui.binding.ActivityStableChooseBinding
import app.ui.binding.IntroStableBinding

import training.map.GaitRouteRenderer

/**
 * Implements OnMapReadyCallback so that the getMapAsync call in onCreate can deliver the map to
 * onMapReady.
 */
class StableChooseActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Stays null until onMapReady runs, so every use goes through a safe call or a local copy.
     */
    private var map: GoogleMap? = null
    private lateinit var firestore: FirebaseFirestore
    /**
     * Both readiness flags must be true before addStableMarkerForId creates anything. mapReady is
     * set at the end of onMapReady, and locationReady after the first non-null location fix.
     */
    private var mapReady = false
    private var locationReady = false
    private var adapter: StableListAdapter? = null
    private var currentLocation: Location? = null
    private var stableViewAnimator: ViewAnimator? = null
    private var selectedLatLng: LatLng? = null
    private var lastMarkerPosition: LatLng? = null
    /**
     * Blocks a second createStable write while one is pending. It is reset only on failure paths,
     * because success finishes the activity.
     */
    private var saving = false
    private lateinit var binding: ActivityStableChooseBinding
    private lateinit var contentBinding: IntroStableBinding
    private var selectedMarker: Marker? = null
    /**
     * allStables is the source the filter searches. filteredStables is the same list object the
     * adapter was built with, so it is changed in place and then notified.
     */
    private val allStables = ArrayList<Stable?>()
    private val filteredStables = ArrayList<Stable?>()
    private var stablesById = HashMap<String?, Stable?>()
    /**
     * Built up in two steps: pinCameraTarget sets its coordinates and geocoded address, then
     * createStable adds the id, owner, name and membership before writing it.
     */
    private val newStable = Stable()
    /**
     * Compared against the request code in onRequestPermissionsResult.
     */
    private val permissionRequestCode = 15

    /**
     * Holds only the markers of existing stables, which are hidden and shown together as the add
     * panel moves. The user's pinned marker is kept separately in selectedMarker.
     */
    private val markers = ArrayList<Marker>()
    /**
     * Used both as the zoom for camera moves and as the threshold in the camera-idle listener. At
     * that threshold stables are loaded and the zoom hint hides.
     */
    private val defaultZoom = 13
    /**
     * The empty string means no stable is selected. The value comes from a marker's tag and is
     * cleared by a tap on the map.
     */
    private var selectedStableId: String? = ""

    /**
     * Adds the stable stored under id to the list data and, when it has coordinates, puts a stable
     * marker on the map. It does nothing until both the map and a location fix are ready.
     */
    private fun addStableMarkerForId(id: String?) {
        if (!mapReady) {
            return
        }
        if (!locationReady) {
            return
        }
        // A missing stable is skipped. The looked-up stable is appended to both lists even when it
        // has no coordinates. A marker is only created when lat and lon are both set.
        val stable = stablesById[id] ?: return
        allStables.add(stable)
        filteredStables.add(stable)
        //Create the marker
        val stableLat = stable?.lat
        val stableLon = stable?.lon
        if (stable != null && stableLat != null && stableLon != null) {
            val cStableLatLng = LatLng(stableLat, stableLon)
            // The marker bitmap is scaled to 22 by 28 dp without filtering, the same size
            // pinCameraTarget uses for the pinned marker.
            val h = AppUtils.dpToPx(28)
            val w = AppUtils.dpToPx(22)

            val stableMarker =
                ContextCompat.getDrawable(this, R.drawable.stable_marker_small) as BitmapDrawable?
            if (stableMarker != null) {
                val googleMap = map
                if (googleMap != null) {
                    val resizedMarker = Bitmap.createScaledBitmap(
                        stableMarker.bitmap, w, h, false
                    )
                    val options = MarkerOptions()
                    options.position(
                        cStableLatLng
                    )
                        .title("" + stable.name)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                resizedMarker
                            )
                        )
                    val marker: Marker? = googleMap.addMarker(options)
                    if (marker != null) {
                        markers.add(marker)
                    }
                }
            }
            // The tag carries the stable id; the marker click listener reads it back into
            // selectedStableId for selectStable.
            markers[markers.size - 1].tag = stable.id
            // While the add panel is fully expanded at 190 dp, a newly added marker starts hidden,
            // in line with toggleAddPanel hiding all markers. It becomes visible when the panel
            // collapses back to 58 dp.
            if (binding.introViewAddStable.layoutParams.height == AppUtils.dpToPx(190)) {
                markers[markers.size - 1].isVisible = false
            }
        }

    }

    /**
     * A list row; tapping it picks that row's stable directly, without going through
     * selectedStableId.
     */
    inner class StableViewHolder(mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
        init {
            mView.setOnClickListener(this)
        }

        /**
         * Holds a placeholder until onBindViewHolder assigns the row's stable.
         */
        var stable: Stable? = Stable()
        val nameView: TextView = mView.findViewById(R.id.nameOfStable) as TextView
        val distanceView: TextView = mView.findViewById(R.id.distanceToStable) as TextView

        /**
         * A null id is only reported as a non-fatal error. The stable is still cached, and result
         * 20401 is returned, the same code selectStable uses.
         */
        override fun onClick(view: View) {
            if (stable?.id == null) {
                CrashReporter.recordNonFatal(Throwable("Stable choose activity id is null"))
            }
            DataCache.instance().saveStable(stable)
            setResult(20401, null)
            finish()
        }

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }


    /**
     * Shows the stables in items with their distance from the current location, and filters them
     * through getFilter.
     */
    inner class StableListAdapter(private val items: ArrayList<Stable?>) :
        RecyclerView.Adapter<StableViewHolder?>(), Filterable {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StableViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.content_stable_listitem, parent, false)
            return StableViewHolder(view)
        }

        /**
         * The distance row is hidden when it cannot be computed. For example, 1500 m shows "2 km"
         * because round(1.5) is 2, 999.6 m exceeds 999 and shows "1 km", and 640.4 m shows "640
         * m".
         */
        override fun onBindViewHolder(holder: StableViewHolder, position: Int) {
            holder.nameView.text = items[position]?.name
            holder.stable = items[position]
            // The Location serves only to hold the stable's coordinates for distanceTo; the
            // provider string is just a label.
            val userLoc = Location("List$position")
            var distance = -1f
            val stableLat = holder.stable?.lat
            val stableLng = holder.stable?.lon
            if (stableLat != null && stableLng != null) {
                userLoc.latitude = stableLat
                userLoc.longitude = stableLng
                // distanceTo returns metres; with no current location yet the distance stays at -1
                // and the row is hidden.
                distance = currentLocation?.distanceTo(userLoc) ?: -1f
            }
            if (distance < 0) {
                holder.distanceView.visibility = View.GONE
            } else if (distance > 999) {
                holder.distanceView.visibility = View.VISIBLE
                //distance is in m, convert to km
                holder.distanceView.text = Math.round(distance / 1000.0).toString() + " km"
            } else {
                holder.distanceView.visibility = View.VISIBLE
                holder.distanceView.text = Math.round(distance).toString() + " m"
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getFilter(): Filter {
            return filter
        }

        // An empty query lists the stables within range, otherwise stables are matched by name
        private val filter: Filter = object : Filter() {
            // Android runs performFiltering off the main thread, so the list built here is not
            // shown until publishResults runs. Emptiness is tested on the raw constraint, so a
            // query of only spaces reaches a name branch with an empty pattern, and that pattern
            // matches every named stable.
            override fun performFiltering(constraint: CharSequence): FilterResults {
                // Matches are collected in a local list here. publishResults copies them into the
                // list the adapter was built with and notifies.
                val filteredStables = ArrayList<Stable?>()
                val filterResults = FilterResults()
                val filterPattern = constraint.toString().lowercase(Locale.ROOT).trim { it <= ' ' }
                if (constraint.isEmpty()) {
                    for (stable in allStables) {
                        val b = stable?.distanceTo
                        // Keeps only stables whose distanceTo lies in the open window from -0.1 to
                        // 100000. For example, 0 and 99999.9 are kept, while 100000, -1 and null
                        // are dropped.
                        if (b != null && b > -0.1 && b < 100000) {
                            filteredStables.add(stable)
                        }
                    }
                }

                else if (filterPattern.length < 3) {
                    for (stable in allStables) {
                        val ns = stable?.name
                        if (ns != null) {
                            if (ns.lowercase(Locale.ROOT).contains(filterPattern)) {
                                filteredStables.add(stable)
                            }
                        }
                    }
                } else {
                    for (stable in allStables) {
                        if (stable != null) {
                            if (stable.name?.lowercase(Locale.ROOT)?.contains(filterPattern) == true) {
                                filteredStables.add(stable)
                            }
                        }
                    }
                }
                println("Count Number ${filteredStables.size}")
                filterResults.values = filteredStables
                filterResults.count = filteredStables.size
                return filterResults
            }

            // Runs on the main thread, where the adapter's list may be modified and notified.
            override fun publishResults(
                constraint: CharSequence,
                results: FilterResults
            ) {
                @Suppress("UNCHECKED_CAST")
                val filtered = results.values as? ArrayList<Stable?>
                if (filtered != null) {
                    // When results.values is not a list, the adapter's list is left as it was but
                    // the adapter is still notified.
                    filteredStables.clear()
                    filteredStables.addAll(filtered)
                }
                this@StableListAdapter.notifyDataSetChanged()
                println("Count Numbe2r ${this@StableListAdapter.itemCount}")
            }
        }

    }



    /**
     * Writes newStable to Firestore as a new stable and then records the current user's
     * membership. Only after both steps succeed does it cache the stable and finish with 20400.
     */
    private fun createStable() {
        // Without a signed-in user nothing happens, and the saving flag stays untouched.
        val currentUserId = AppUtils.getCurrentUserId() ?: return
        if (saving) {
            return
        }
        saving = true
        // document() only creates a reference with a client-generated id; nothing is written until
        // dr.set runs below.
        val dr: DocumentReference = Stable.dbRef().document()

        //Assign a unique ID to the stable
        val id: String = dr.id

        //Save the ID into the Stable object
        newStable.id = id


        newStable.ownerId = AppUtils.getCurrentUserId()
        newStable.name = binding.editTextStableName.text.toString()
        // The creator is added to members only when newStable already has a members map.
        newStable.members?.set(currentUserId, true)
        dr.set(newStable)
                .addOnSuccessListener {
                    // The analytics event is sent only after the document write succeeds. "public"
                    // is true only when privacy equals "public" exactly.
                    val event = mapOf(
                            "name" to newStable.name,
                            "stable_id" to newStable.id,
                            "public" to (newStable.privacy == "public"),
                            "description" to newStable.note,
                            "country" to newStable.country,
                            "owner_id" to newStable.ownerId
                    )
                    SegmentAnalyticsEvent.NewStableCreated.trackEvent(event)
                    val stableMapping = HashMap<String?, Boolean?>()
                    stableMapping[id] = true
                    val baseTrainer = TrainingSync2()
                    // The outcome depends on this callback. An error shows a toast and clears
                    // saving so the user can retry; success caches the stable and finishes with
                    // 20400.
                    baseTrainer.setStableMembership(id, false,this) { e1 ->
                        if (e1 != null) {
                            //error
                            Toast.makeText(
                                    this@StableChooseActivity,
                                    R.string.general_please_check_internet,
                                    Toast.LENGTH_LONG
                            ).show()
                            saving = false
                        } else {
                            if (newStable.id != null) {
                                DataCache.instance().saveStable(newStable)
                            }
                            setResult(20400, null)
                            finish()
                        }
                    }


                }
                .addOnFailureListener { e ->
                    Toast.makeText(
                            this@StableChooseActivity,
                            R.string.general_please_check_internet,
                            Toast.LENGTH_LONG
                    ).show()
                    // Clearing saving lets the add button start another attempt.
                    saving = false
                }
    }


    //Function for cancelling and finishing the activity
    private fun cancelAndFinish() {
        // 20402 is the cancel result, and the back button reaches it through bindClickListeners.
        setResult(20402, null)
        finish()
    }


    //Function for expanding and collapsing the the "Add Stable" button area
    fun toggleAddPanel() {

        // A target set earlier, for example from the location fix, is kept. Otherwise the camera
        // centre is used, and the end of the expansion recenters the camera on it.
        if (selectedLatLng == null) {
            selectedLatLng = map?.cameraPosition?.target
        }
        if (stableViewAnimator != null) {
            val displayedId = stableViewAnimator!!.displayedChild
            // Switches the view animator back to child 0 when child 1 is showing, before the panel
            // moves.
            if (displayedId == 1) {
                stableViewAnimator!!.displayedChild = 0

            }
        }

        // Acts only from the collapsed state (below 60 dp) or the fully expanded state (exactly
        // 190 dp). Mid-animation heights match neither branch, so taps during an animation are
        // ignored.
        if (binding.introViewAddStable.layoutParams.height < AppUtils.dpToPx(60)) {
            val va = ValueAnimator.ofInt(AppUtils.dpToPx(58), AppUtils.dpToPx(190))
            val mDuration = 400
            va.duration = mDuration.toLong()
            va.interpolator = LinearInterpolator()
            val activity = this
            va.addUpdateListener { animation ->
                val layoutParams: ViewGroup.LayoutParams = binding.introViewAddStable.layoutParams
                // Each frame writes the animated height into the layout params and asks for a new
                // layout so the panel grows smoothly.
                layoutParams.height = animation.animatedValue as Int
                binding.introViewAddStable.requestLayout()
                // The end of the expansion, at exactly 190 dp, hides the choose button and
                // switches the heading to the add-new-stable text.
                if (animation.animatedValue as Int == AppUtils.dpToPx(190)) {
                    contentBinding.chooseStableButton.visibility = View.GONE
                    binding.introCantFindStableText.text =
                        resources.getString(R.string.edit_stable_add_new_stable)
                    binding.introCantFindStableText.setTextColor(
                        ContextCompat.getColor(
                            activity,
                            R.color.colorPrimaryText
                        )
                    )

                    // A pin placed earlier is shown again. Otherwise the lock button and the
                    // centre image appear so the user can pin the map centre.
                    if (selectedMarker != null) {
                        selectedMarker!!.isVisible = true
                    } else {
                        contentBinding.lockPositionButton.visibility = View.VISIBLE
                        lastMarkerPosition = null
                        contentBinding.stableCenterImage.visibility = View.VISIBLE
                    }
                    // Recenters flat, with tilt 0 and zoom 13, on the remembered target.
                    if (selectedLatLng != null) {
                        val position = CameraPosition.Builder()
                            .target(
                                LatLng(
                                    selectedLatLng!!.latitude,
                                    selectedLatLng!!.longitude
                                )
                            )
                            .zoom(defaultZoom.toFloat())
                            .tilt(0.0f)
                            .build()

                        map?.animateCamera(
                            CameraUpdateFactory.newCameraPosition(position)
                        )
                    }
                }
                // Every frame past 60 dp hides all stable markers, so only the pin or the centre
                // image stays on the map.
                if (animation.animatedValue as Int > AppUtils.dpToPx(60)) {
                    // Hide the markers as the add stable panel is expanded
                    for (m in markers) {
                        m.isVisible = false
                    }
                }
            }
            va.start()
        } else if (binding.introViewAddStable.layoutParams.height == AppUtils.dpToPx(190)) {
            val va =
                ValueAnimator.ofInt(AppUtils.dpToPx(190), AppUtils.dpToPx(58))
            val mDuration = 400
            va.duration = mDuration.toLong()
            va.interpolator = LinearInterpolator()
            val activity = this
            va.addUpdateListener { animation ->
                val layoutParams: ViewGroup.LayoutParams = binding.introViewAddStable.layoutParams
                layoutParams.height = animation.animatedValue as Int
                binding.introViewAddStable.requestLayout()

                // The collapse starts at 190 dp, so this check matches its start value. The
                // selection and the pin are reset as the panel begins to close.
                if (animation.animatedValue as Int == AppUtils.dpToPx(190)) {
                    selectedLatLng = null
                    if (selectedMarker != null) {
                        selectedMarker!!.isVisible = false
                        selectedMarker = null
                    } else {
                        contentBinding.lockPositionButton.visibility = View.GONE
                        contentBinding.lockPositionButton.setBackgroundColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.colorPrimary
                            )
                        )
                        lastMarkerPosition = null
                        contentBinding.stableCenterImage.visibility = View.GONE
                    }

                }
                // At the end of the collapse, at 58 dp, the heading text is restored and the
                // stable markers are shown again.
                if (animation.animatedValue as Int == AppUtils.dpToPx(58)) {
                    binding.introCantFindStableText.setText(R.string.select_stable_i_can_t_find_my_stable)
                    binding.introCantFindStableText.setTextColor(
                        ContextCompat.getColor(
                            activity,
                            R.color.colorPrimary
                        )
                    )

                    for (m in markers) {
                        m.isVisible = true
                    }
                    // The create button stays off until the name watcher or pinCameraTarget turns
                    // it on again.
                    binding.introAddNewStable.isActivated = false
                    binding.introAddNewStable.isEnabled = false
                    // The camera returns to zoom 13 with a 40 degree tilt, centred where it
                    // already is.
                    val cameraTarget = map?.cameraPosition?.target
                    if (cameraTarget != null) {
                        val position = CameraPosition.Builder()
                            .target(
                                LatLng(
                                    cameraTarget.latitude,
                                    cameraTarget.longitude
                                )
                            )
                            .zoom(defaultZoom.toFloat())
                            .tilt(40.0f)
                            .build()

                        map?.animateCamera(
                            CameraUpdateFactory.newCameraPosition(position)
                        )
                    }
                }
            }
            va.start()
        }


    }

    /**
     * Finds the stable whose id equals selectedStableId, records it in the user's document and in
     * the cache, and finishes. When the id is empty or unknown, nothing matches and the activity
     * stays open.
     */
    private fun selectStable() {
        var stable: Stable?
        for (i in allStables) {
            stable = i
            if (stable?.id != null && stable.id == selectedStableId) {
                val stableObject = HashMap<String, Any>()
                val stableIdWrapper = HashMap<String?, Boolean?>()
                stableIdWrapper[stable.id] = true
                stableObject["stables"] = stableIdWrapper
                // The update writes, under the "stables" field, a map from this stable's id to
                // true.
                val map = mapOf(
                    "stables" to mapOf(
                        stable.id to true
                    )
                )
                val currentUserId = AppUtils.getCurrentUserId()
                if (currentUserId != null) {
                    // Result 20401 is set before the update, and the cache save and finish() run
                    // right away. If there is no current user, the activity finishes without
                    // setting a result.
                    setResult(20401, null)
                    UserData.documentRef(currentUserId).update(map)
                    DataCache.instance().saveStable(stable)
                }
                finish()
            }
        }
    }

    // Deal with device location
    private fun requestLocation() {
        // The steps run in a fixed order: permission first, then location settings, then a
        // last-known location fix; each step starts from the previous step's callback.
        val starter = TrainingStarter()
        starter.requestLocationPermission(this) {
            @SuppressLint("MissingPermission")
            starter.checkLocationSettings(this) {
                @SuppressLint("MissingPermission")
                GaitRouteRenderer.fetchLastLocation(map, defaultZoom, object : GaitRouteRenderer.LocationCallback2 {
                    // A null location changes nothing, so locationReady stays false and no stable
                    // markers are created.
                    override fun onLocation(location: Location?) {

                        if (location != null) {
                            map?.isMyLocationEnabled = true
                            // The flag is set before addStableMarkerForId is called, so that call
                            // gets past its readiness checks.
                            locationReady = true
                            currentLocation = location
                            addStableMarkerForId(null)
                            // When the activity is opened with is_add_stable, the add panel opens
                            // at once, centred on the user's position.
                            if (intent.getBooleanExtra("is_add_stable", false)) {
                                selectedLatLng =
                                    LatLng(location.latitude, location.longitude)

                                toggleAddPanel()
                            }
                        }
                    }
                })

            }
        }
    }


    /**
     * Pins the current camera centre as the new stable's location, replacing any earlier pin with
     * a fresh marker. It geocodes the spot into newStable's address fields and stores its
     * coordinates.
     */
    private fun pinCameraTarget() {
        val textLength = binding.editTextStableName.text.length
        // The name watcher enables the create button only when the lock button is gone, and this
        // method hides the lock button just below. Either order of typing a name longer than two
        // characters and pinning therefore ends with the button enabled.
        if (textLength > 2) {
            binding.introAddNewStable.isActivated = true
            binding.introAddNewStable.isEnabled = true
        }
        contentBinding.lockPositionButton.visibility = View.GONE
        contentBinding.stableCenterImage.visibility = View.GONE
        // Removing the earlier pin keeps at most one pinned marker on the map.
        if (selectedMarker != null) {
            selectedMarker!!.remove()
            selectedMarker = null
        }
        val cameraTarget = map?.cameraPosition?.target
        // Without a camera target the buttons stay hidden, but newStable keeps its previous
        // location.
        if (cameraTarget == null) {
            //something is wrong. cancel
            return
        }
        lastMarkerPosition = cameraTarget
        val h = AppUtils.dpToPx(28)
        val w = AppUtils.dpToPx(22)

        val stableMarker =
            ContextCompat.getDrawable(this, R.drawable.stable_marker_small) as BitmapDrawable?
        if (stableMarker != null) {
            val resizedMarker = Bitmap.createScaledBitmap(
                stableMarker.bitmap, w, h, false
            )
            val options = MarkerOptions()
            options.position(cameraTarget).title("")
                .icon(BitmapDescriptorFactory.fromBitmap(resizedMarker))
            contentBinding.lockPositionButton.setBackgroundColor(
                ContextCompat.getColor(
                    this@StableChooseActivity,
                    R.color.colorPrimary
                )
            )
            selectedMarker = map?.addMarker(options)
        }
        //Marker Added
        val geocoder: Geocoder
        var addressList: List<Address>? = null
        geocoder = Geocoder(this, Locale.getDefault())
        // If the geocoder throws IOException, the address fields are cleared. Lat and lon below
        // are still set from the camera target.
        try {
            // Asks for at most one address near the pinned point.
            addressList = geocoder.getFromLocation(
                cameraTarget.latitude, cameraTarget.longitude,
                1
            )
            // The fields are copied from the first address, and any of them may come back null.
            if (addressList != null && addressList.isNotEmpty()) {
                try {
                    newStable.address = addressList[0].getAddressLine(0)
                    newStable.city = addressList[0].locality
                    newStable.state = addressList[0].adminArea
                    newStable.country = addressList[0].countryName
                    newStable.postalCode = addressList[0].postalCode
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                    CrashReporter.recordNonFatal(Exception("GEOCODER INDEX OUT OF BONDS"))
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            newStable.address = null
            newStable.city = null
            newStable.state = null
            newStable.country = null
            newStable.postalCode = null
        }
        // The coordinates are stored whenever a camera target exists, even when geocoding failed
        // or found nothing.
        newStable.lat = cameraTarget.latitude
        newStable.lon = cameraTarget.longitude

    }

    private fun bindClickListeners() {
        // Wires the pin, choose, back and create buttons to their handlers.
        contentBinding.lockPositionButton.setOnClickListener {
            pinCameraTarget()
        }
        contentBinding.chooseStableButton.setOnClickListener {
            selectStable()
        }
        binding.introStableBack.setOnClickListener { cancelAndFinish() }
        binding.introAddNewStable.setOnClickListener { createStable() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityStableChooseBinding.inflate(layoutInflater)
        contentBinding = binding.contentStable
        setContentView(binding.root)
        // getMapAsync later calls onMapReady. Without the fragment no map arrives, so mapReady
        // never becomes true and no markers are created.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapStables) as SupportMapFragment?
        if (mapFragment != null) {
            mapFragment.getMapAsync(this)
        }


        // The adapter receives filteredStables itself, which the filter later updates in place.
        adapter = StableListAdapter(filteredStables)
        binding.stableList.adapter = adapter


        stableViewAnimator = findViewById(R.id.viewAnimatorStable)
        binding.searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Each text change starts a filter pass, and the result is published
                // asynchronously.
                adapter?.filter?.filter(s.toString())
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        binding.editTextStableName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Enabling needs a name longer than two characters and a pinned position, shown by
                // the lock button being gone. For example, three characters with the lock button
                // still visible leave the button unchanged.
                if (charSequence.length > 2) {
                    if (contentBinding.lockPositionButton.visibility == View.GONE) {
                        binding.introAddNewStable.isActivated = true
                        binding.introAddNewStable.isEnabled = true
                        return
                    }
                }
                // Names of up to two characters always disable the create button.
                if (charSequence.length <= 2) {
                    binding.introAddNewStable.isActivated = false
                    binding.introAddNewStable.isEnabled = false
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        //Init Firestore
        firestore = AppUtils.getFirestore()
        bindClickListeners()
    }

    /**
     * Configures the map, installs the click and camera listeners, marks the map ready, and then
     * starts the location request.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.uiSettings.isCompassEnabled = false
        googleMap.uiSettings.isMapToolbarEnabled = false
        googleMap.uiSettings.isRotateGesturesEnabled = false
        // A tap on empty map clears the selection, so selectStable then matches nothing.
        googleMap.setOnMapClickListener { latLng ->
            contentBinding.chooseStableButton.visibility = View.GONE
            selectedStableId = ""
        }

        // Set a listener for marker click.
        googleMap.setOnMarkerClickListener { marker ->
            // If selected marker is not currently being shown, cancel any tap.
            if (selectedMarker != null) {
                // While a pinned marker is visible in add mode, marker taps do not select a
                // stable. Returning false still lets the map center on the tapped marker.
                if (selectedMarker!!.isVisible) {
                    return@setOnMarkerClickListener false
                }
            }
            contentBinding.chooseStableButton.visibility = View.VISIBLE
            selectedStableId = marker.tag as String?
            //Return false to indicate that we have not consumed the event and that we wish
            // for the default behavior to occur (which is for the camera to move such that the
            // marker is centered and for the marker's info window to open, if it has one).
            false
        }

        googleMap.setOnCameraIdleListener {
            // At zoom 13 or closer the zoom hint hides and stables are loaded. Further out, the
            // hint asks the user to zoom in.
            if (defaultZoom.toFloat() <= googleMap.cameraPosition.zoom) {
                contentBinding.zoomToViewStablesCard.visibility = View.GONE
                val loc = Location("")
                loc.longitude = googleMap.cameraPosition.target.longitude
                loc.latitude = googleMap.cameraPosition.target.latitude
                // Call the add stable marker function to grab stables already loaded in the stable
                // list and add the markers
                addStableMarkerForId(null)
            } else {
                contentBinding.zoomToViewStablesCard.visibility = View.VISIBLE
            }
        }
        // mapReady is set only after the listeners are installed; marker loading and the location
        // request follow it.
        mapReady = true
        //Call the add stable marker function to grab stables already loaded in the stable list
        // and add the markers
        addStableMarkerForId(null)
        requestLocation()

    }

    // Location permissions accepted/rejected
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty result array, as from an interrupted request, is ignored.
        if (grantResults.isEmpty()) {
            return
        }
        if (requestCode == permissionRequestCode) {
            // On a grant, the permission, settings and location chain starts again from the
            // beginning.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation()
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // When the system will no longer show a rationale, as after a permanent denial,
                // the user is sent to a dialog that leads to the settings instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permissions[0]
                    )
                ) {
                    val message: String = getString(R.string.permission_location_denied_message)
                    AppUtils.showPermissionSettingsDialog(this, message)
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Marks the lock and choose buttons as activated each time the activity comes to the
        // foreground.
        contentBinding.lockPositionButton.isActivated = true
        contentBinding.chooseStableButton.isActivated = true
    }
}
