/*
 * Shows a training's shareable images in a swipeable pager with a thumbnail strip above it, and
 * lets the user share the image on screen. onCreate starts one background coroutine that runs
 * these steps in order: fetch the training and horse, render map and satellite route snapshots,
 * download the training photos, annotate and save every bitmap, then build a short link. Only
 * after all of that does it switch to the UI thread to build the thumbnails, pager and share
 * buttons. The shared list imagePaths holds the snapshots first and the photos after them.
 * selectedIndex picks from that list for sharing and for analytics.
 */
package horse.schvung.equilab.settings.pictures

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.core.view.get
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.storage.FirebaseStorage
import app.ui.binding.ActivityImagesBinding
import time.Clock
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.network.App
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import training.map.GaitRouteRenderer
import training.map.TrainingRepository
import sharing.ImageSharer
import training.LatLongPoint
import training.Training
import training.TrainingPoint
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.ImageUtils
import app.lannetro.rounded
import app.lannetro.TrainingSync2
import java.io.File

class ImagesActivity : AppCompatActivity() {

  private lateinit var binding: ActivityImagesBinding
  /**
   * Set inside the load coroutine. buildShortLink and buildAnalyticsParams read it, so they must
   * only run after the fetch has succeeded.
   */
  private lateinit var training: Training
  private lateinit var pagerAdapter: ImagePagerAdapter
  /**
   * File paths of the annotated images in display order. The pager adapter, the thumbnails and
   * getFileUri all index into this list.
   */
  private val imagePaths: MutableList<String> = mutableListOf()
  private var source = ""
  /**
   * Stays null if building the short link fails. shareTrainingVia appends it to the message as it
   * is.
   */
  private var shareUri: Uri? = null
  /**
   * Current pager position. buildAnalyticsParams treats 0 as the map snapshot and 1 as the
   * satellite snapshot.
   */
  private var selectedIndex = 0
  private var gaitlessFlags: List<String>? = null
  private var loadJob: Job? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityImagesBinding.inflate(layoutInflater)
    setContentView(binding.root)

    gaitlessFlags = intent.getStringArrayListExtra("gaitlessFlags")
    pagerAdapter = ImagePagerAdapter(context = this)

    val trainingId = intent.getStringExtra("trainingId")
    // Without a training id there is nothing to load, so the failure is recorded and the screen
    // closes.
    if (trainingId == null) {
      CrashReporter.recordNonFatal(Throwable("[!] No training id with intent"))
      finish()
      return
    }
    // The snapshots must be captured before the photos are loaded. Otherwise the insertions at
    // positions 0 and 1 would land among the photos.
    loadJob = CoroutineScope(Dispatchers.Default).launch {
      val training = TrainingSync2().fetchTrainingById(trainingId)
      if (training == null) {
        CrashReporter.recordNonFatal(Throwable("[!] Fetched training was null"), mapOf("id" to trainingId))
        finish()
        return@launch
      }
      this@ImagesActivity.training = training
      // The horse is fetched only when the training names one. Otherwise null is passed on to
      // ShareAnnotator.
      val horse = if (training.horse.isNullOrEmpty()) null
        else TrainingSync2().fetchHorse(training.horse!!)
      captureMapSnapshots(training, horse)
      loadTrainingImages(training, horse)
      shareUri = buildShortLink()
      runOnUiThread {
        // A failure while building the pager is only recorded. The share buttons are still wired
        // up afterwards.
        try {
          setupViewPager()
        } catch (e: Exception) {
          CrashReporter.recordNonFatal(Throwable("Failed to setup ImagesActivity"))
        }
        setupShareButtons()
        // Makes the pager read imagePaths again. Because getItemPosition returns POSITION_NONE,
        // every page is rebuilt.
        pagerAdapter.notifyDataSetChanged()
      }
    }

    binding.backButtonImage.setOnClickListener {
      finish()
    }

    source = intent.getStringExtra("source") ?: ""
  }

  override fun onDestroy() {
    loadJob?.cancel()
    super.onDestroy()
  }

  private fun addThumbnail(path: String) {
    val thumbnailView = layoutInflater.inflate(R.layout.listitem_images_horizontal, null)
    // The thumbnail is tagged with its image path. The tag key reuses the fullImageView id.
    thumbnailView.setTag(R.id.fullImageView, path)
    binding.imageViewer.addView(thumbnailView)

    val imageLoadingOptions = RequestOptions()
        .centerCrop()
        .placeholder(R.drawable.ic_image_black_50dp)

    Glide.with(this)
        .load(path)
        .apply(imageLoadingOptions)
        .into(thumbnailView.findViewById<View>(R.id.imageHorizontal) as ImageView)

    thumbnailView.setOnClickListener {
      // The index is read at click time from the thumbnail's position in the strip. This matches
      // its index in imagePaths because setupViewPager adds thumbnails in list order.
      val index = binding.imageViewer.indexOfChild(thumbnailView)
      scrollToImage(index)
      setViewPagerPage(index)
      val animationBegin = AppUtils.dpToPx(10)
      val animationEnd = AppUtils.dpToPx(2)
      // Pulse effect: both inner views' padding goes from 2dp up to 10dp and back down to 2dp.
      ValueAnimator.ofInt(animationEnd, animationBegin, animationEnd).apply {
        addUpdateListener { animation ->
          thumbnailView.findViewById<View>(R.id.imageHorizontal).setPadding(
              animation.animatedValue as Int,
              animation.animatedValue as Int,
              animation.animatedValue as Int,
              animation.animatedValue as Int)

          thumbnailView.findViewById<View>(R.id.chosenImage).setPadding(
              animation.animatedValue as Int,
              animation.animatedValue as Int,
              animation.animatedValue as Int,
              animation.animatedValue as Int)
        }
        start()
      }
    }

  }

  /**
   * Runs on the main thread. It annotates the bitmap, saves the result to a file and recycles both
   * bitmaps, so callers must not use the input bitmap afterwards. It returns the path given by
   * saveBitmapToFile.
   */
  private suspend fun buildShareImage(bitmap: Bitmap, training: Training, horse: Horse?): String? {
    return withContext(Dispatchers.Main) {
      val annotatedBitmap = ShareAnnotator(training, horse).annotate(bitmap, this@ImagesActivity)
      val shareFilePath = ImageUtils.saveBitmapToFile(this@ImagesActivity, annotatedBitmap)
      bitmap.recycle()
      annotatedBitmap.recycle()
      shareFilePath
    }
  }

  /**
   * Works in two passes. First it downloads every key of training.images one by one, dropping
   * failed downloads. Then it decodes and annotates each file, skipping any that do not decode.
   * The paths are appended after the snapshots, in the set's iteration order.
   */
  private suspend fun loadTrainingImages(training: Training, horse: Horse?) {
    val fileUrisToUpload: MutableList<String> = mutableListOf()
    val fileNames: Set<String> = training.images.keys

    for (fileName in fileNames) {
      val uri = downloadImage(fileName)
      if (uri != null) {
        fileUrisToUpload.add(uri)
      }
    }

    for (uri in fileUrisToUpload) {
      val bitmap = BitmapFactory.decodeFile(uri) ?: continue
      val shareFilePath = buildShareImage(bitmap, training, horse)
      if (shareFilePath != null) {
        imagePaths.add(shareFilePath)
      }
    }
  }

  private fun setViewPagerPage(index: Int) {
    binding.viewPager.setCurrentItem(index, true)
  }

  /**
   * Shows the selection marker on one thumbnail only. The strip is then scrolled only if that
   * thumbnail lies outside the visible range, assuming each thumbnail is 88dp wide.
   */
  private fun scrollToImage(index: Int) {
    binding.imageViewer.children.forEach { view -> view.findViewById<View>(R.id.chosenImage).visibility = View.GONE }
    binding.imageViewer[index].findViewById<View>(R.id.chosenImage).visibility =
        View.VISIBLE

    val thumbnailX = AppUtils.dpToPx(88)

    // If the thumbnail's left edge is left of the view, scroll back to 60px before it. Example:
    // with dpToPx(88)=264 and index 5, the left edge is 1320. A scrollX of 1400 exceeds 1360, so
    // the strip scrolls to 1260.
    if (binding.horizontalScroll.scrollX > thumbnailX * index + 40) {
      binding.horizontalScroll.smoothScrollTo(
          thumbnailX * index - 60, binding.horizontalScroll.y.toInt()
      )
    }

    // If the thumbnail's right edge is past the view's right side, scroll so that about three
    // thumbnails stay visible to its left. Example: index 5 gives a target of 264*2-60=468.
    if (binding.horizontalScroll.scrollX + binding.horizontalScroll.width <
        thumbnailX * index + AppUtils.dpToPx(88)) {
      binding.horizontalScroll.smoothScrollTo(
          thumbnailX * (index - 3) - 60, binding.horizontalScroll.y.toInt())
    }
  }

  private suspend fun captureMapSnapshots(training: Training, horse: Horse?) {
    withContext(Dispatchers.Default) {
      val (locations, strides) = loadTrainingMap(training)
      // Map types 1 and 2 are GoogleMap's normal and satellite types.
      val mapView = captureMapView(findViewById(R.id.mapView), mapType = 1)
      val mapView2 = captureMapView(findViewById(R.id.mapView2), mapType = 2)
      val routeBitmapMap = drawRouteOnMap(mapView, locations, strides)
      val routeBitmapSatellite = drawRouteOnMap(mapView2, locations, strides)
      // Snapshots are added only when both rendered, so positions 0 and 1 hold map and satellite
      // together or not at all.
      if (routeBitmapMap != null && routeBitmapSatellite != null) {
        val mapSharePath = buildShareImage(routeBitmapMap, training, horse)
        val satelliteSharePath = buildShareImage(routeBitmapSatellite, training, horse)

        // The map and satellite snapshots come before the training photos
        if (mapSharePath != null) {
          imagePaths.add(0, mapSharePath)
        }
        if (satelliteSharePath != null) {
          imagePaths.add(1, satelliteSharePath)
        }
      }
    }
  }

  /**
   * The deep link carries the training id as a share-training query parameter. The call suspends
   * until the task completes and resumes with the short link, or with null after recording the
   * failure.
   */
  private suspend fun buildShortLink(): Uri? {
    val dynamicLinkUri = FirebaseDynamicLinks.getInstance()
        .createDynamicLink()
        .setLink(
            Uri.parse(getString(R.string.dynamic_link_domain) + "?share-training=" + training.id))
        .setDomainUriPrefix(getString(R.string.dynamic_link_domain))
        .setAndroidParameters(
            DynamicLink.AndroidParameters
                .Builder(packageName)
                .setMinimumVersion(120)
                .build())
        .setIosParameters(
            DynamicLink.IosParameters
                .Builder("YOUR_IOS_BUNDLE_ID")
                .setAppStoreId("YOUR_APP_STORE_ID")
                .setMinimumVersion("96")
                .build())
        .buildShortDynamicLink()

    // The completion listener is registered with this activity as its scope.
    return suspendCoroutine { continuation ->
      dynamicLinkUri.addOnCompleteListener(this) { task ->
        val shortLink = if (task.isSuccessful) task.result?.shortLink else null

        if (task.isSuccessful && shortLink != null) {
          continuation.resume(shortLink)
        } else {
          CrashReporter.recordNonFatal(Throwable("Failed to create short dynamic link"))
          continuation.resume(null)
        }
      }
    }
  }

  /**
   * Turns the selected image's file into a content Uri through the app's FileProvider authority.
   * The path must lie in a directory configured for that provider.
   */
  private fun getFileUri(): Uri {
    return FileProvider.getUriForFile(this,
        "horse.schvung.equilab.fileprovider",
        File(imagePaths[selectedIndex]))
  }

  /**
   * The MapView's onCreate and onResume are called before getMapAsync, so the map can be
   * delivered. The map type is set before the coroutine resumes with the map.
   */
  private suspend fun captureMapView(mapView: MapView, mapType: Int): GoogleMap =
      withContext(Dispatchers.Main) {
        suspendCoroutine { continuation ->
          mapView.onCreate(null)
          mapView.onResume()
          mapView.getMapAsync { map ->
            map.mapType = mapType
            continuation.resume(map)
          }
        }
      }

  /**
   * Logs one Firebase event chosen by selectedIndex and returns the parameters for the share call.
   * Example: index 2 logs training_photo_shared and sets map_type to Image.
   */
  private fun buildAnalyticsParams(): MutableMap<String, Any?> {
    val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    val analyticsParams = mutableMapOf<String, Any?>(
        "training_id" to training.id,
        "training_date" to Clock.formatDate(training.date.toDate()),
        "duration" to training.total.time.rounded,
        "distance" to training.total.distance.rounded,
        "source" to source
    )

    when (selectedIndex) {
      0 -> {
        firebaseAnalytics.logEvent("training_map_shared", null)
        analyticsParams["map_type"] = "Map"
      }
      1 -> {
        firebaseAnalytics.logEvent("training_satellite_map_shared", null)
        analyticsParams["map_type"] = "Satellite"
      }
      else -> {
        firebaseAnalytics.logEvent("training_photo_shared", null)
        analyticsParams["map_type"] = "Image"
      }
    }
    return analyticsParams
  }

  /**
   * Loads the gait-adjusted locations and strides at the same time on the IO dispatcher. Either
   * part of the pair may be null.
   */
  private suspend fun loadTrainingMap(training: Training) = withContext(Dispatchers.IO) {
    val locationsDeferred = async {
      // Each loaded location is copied into a new LatLongPoint.
      TrainingRepository().loadGaitAdjustedLocations(training)?.map { LatLongPoint().apply { setWithLocationCustom(it) } }
    }
    val stridesDeferred = async {
      TrainingRepository().loadGaitAdjustedStrides(training)
    }
    Pair(locationsDeferred.await(), stridesDeferred.await())
  }

  /**
   * Downloads trainingimages/<imageName> from the bucket named in resources into a new local file.
   * It resolves to the file's absolute path, or to null if the file could not be created or the
   * download failed.
   */
  private suspend fun downloadImage(imageName: String): String? {
    val imageFile = ImageUtils.createImageFile(this)
    val imageRef = FirebaseStorage.getInstance()
        .getReferenceFromUrl(App.getAppContext().getString(R.string.bucket_ref))
        .child("trainingimages")
        .child(imageName)

    return suspendCoroutine { continuation ->
      imageFile?.let {
        imageRef.getFile(imageFile).addOnSuccessListener {
          continuation.resume(imageFile.absolutePath)
        }.addOnFailureListener { exception ->
          CrashReporter.recordNonFatal(
              Throwable("Failed to get image from firebase storage", exception))
          continuation.resume(null)
        }
      } ?: continuation.resume(null)
    }
  }

  private suspend fun drawRouteOnMap(
      map: GoogleMap, locationPoints: List<LatLongPoint>?, strideSummaries: List<TrainingPoint>?
  ): Bitmap? {
    return withContext(Dispatchers.Main) {
      val gaitRouteRenderer = GaitRouteRenderer(map, gaitlessFlags)
      // Points with a NaN latitude or longitude are dropped before counting. Example: 12 points
      // with 3 NaNs leave 9, so the plain map is used.
      val filteredLocationPoints = locationPoints?.filter {
        !it.longitude.isNaN() && !it.latitude.isNaN()
      }
      suspendCoroutine { continuation ->
        // Too few points for a route: snapshot the plain map
        if ((filteredLocationPoints == null || strideSummaries == null) ||
            filteredLocationPoints.size < 10) {
          map.setOnMapLoadedCallback {
            map.snapshot { bitmap -> continuation.resume(bitmap) }
          }
          return@suspendCoroutine
        }
        gaitRouteRenderer.drawRoute(filteredLocationPoints, strideSummaries)
        // Runs in two stages. After the first load the camera moves to fit the route with 100px
        // padding. A second loaded callback then waits for the tiles of the new view before taking
        // the snapshot.
        map.setOnMapLoadedCallback {
          val bounds = gaitRouteRenderer.routeBounds
          if (bounds != null) {
            map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(bounds, 100))
          }

          map.setOnMapLoadedCallback {
            map.snapshot { bitmap -> continuation.resume(bitmap) }
          }
        }

      }
    }
  }

  /**
   * Each button disables itself first, so repeated taps cannot start overlapping shares. Building
   * the parameters also logs the analytics event.
   */
  private fun setupShareButtons() {
    val sharingImage = ImageSharer(this)

    binding.shareIconMore.setOnClickListener {
      val analyticsParams = buildAnalyticsParams()
      binding.shareIconMore.isClickable = false
      val fileUri = getFileUri()
      shareTrainingVia(fileUri, analyticsParams, sharingImage, binding.shareIconMore)
    }

    binding.shareIconFacebook.setOnClickListener {
      val analyticsParams = buildAnalyticsParams()
      binding.shareIconFacebook.isClickable = false
      val fileUri = getFileUri()
      // A direct Facebook share re-enables the button at once. Otherwise the generic share path
      // re-enables it when it finishes.
      if (sharingImage.canShareToFacebook()) {
        sharingImage.shareToFacebook(fileUri, analyticsParams)
        binding.shareIconFacebook.isClickable = true
      } else {
        shareTrainingVia(fileUri, analyticsParams, sharingImage, binding.shareIconFacebook)
      }

    }

    binding.shareIconInstagram.setOnClickListener {
      val analyticsParams = buildAnalyticsParams()
      binding.shareIconInstagram.isClickable = false
      val fileUri = getFileUri()
      // Same flow as Facebook: direct share when Instagram is available, otherwise the generic
      // share with a message.
      if (sharingImage.canShareToInstagram()) {
        sharingImage.shareToInstagram(fileUri, analyticsParams)
        binding.shareIconInstagram.isClickable = true
      } else {
        shareTrainingVia(fileUri, analyticsParams, sharingImage, binding.shareIconInstagram)
      }
    }
  }

  private fun setupViewPager() {
    imagePaths.forEach { path -> addThumbnail(path) }
    scrollToImage(0)
    binding.viewPager.adapter = pagerAdapter
    // Keeps up to 20 pages alive on each side of the current one, so pages are not rebuilt while
    // swiping.
    binding.viewPager.offscreenPageLimit = 20
    binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {}
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

      override fun onPageSelected(position: Int) {
        // Only a real position change moves the thumbnail strip and updates the index used for
        // sharing.
        if (selectedIndex != position) {
          scrollToImage(position)
          selectedIndex = position
        }
      }
    })
  }

  private fun shareTrainingVia(uri: Uri, params: MutableMap<String, Any?>, sharingImage: ImageSharer,
      view: ImageView) {
    CoroutineScope(Dispatchers.Default).launch {
      // The message is the string resource, a line break, then the short link, which may be null.
      val shareMessage = getString(R.string.share_training_message) + " \n " + shareUri
      sharingImage.shareWithMessage(uri, params, shareMessage)
      runOnUiThread {
        view.isClickable = true
      }
    }
  }

  /**
   * Builds one ImageView page per entry in imagePaths, with the image loaded by Glide.
   */
  inner class ImagePagerAdapter(private val context: Context) : PagerAdapter() {
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
      // Creating any page hides the loading indicator, since by then the images are ready.
      findViewById<View>(R.id.loading_images).visibility = View.GONE
      val imageView = ImageView(context)
      imageView.setPadding(0, 0, 0, 0)
      container.addView(imageView, 0)
      Glide.with(this@ImagesActivity).load(imagePaths[position]).into(imageView)
      return imageView
    }

    override fun getItemPosition(`object`: Any): Int {
      // Treating every page as changed makes notifyDataSetChanged destroy and rebuild all pages.
      return POSITION_NONE
    }

    override fun getCount(): Int {
      return imagePaths.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
      return view === obj
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
      container.removeView(`object` as ImageView)
    }
  }
}
