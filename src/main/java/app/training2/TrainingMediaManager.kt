/*
 * Builds the list of image and video cards for a training and keeps those files in Firebase
 * Storage in step with it. Adding a picture compresses it to JPEG and uploads it; adding a video
 * first copies it into app storage and compresses it if it is large, then uploads the video and a
 * thumbnail. Keys that have a card but are not yet in the training are gathered in the pending
 * maps, which getPendingImagesFor and getPendingVideosFor merge with the training's own entries. A
 * single uploadState field tracks the running upload, so cancelUpload can stop it and the late
 * callbacks can tell a cancel from a failure. The delete helpers remove stored files when cards
 * are removed or left behind.
 */
package app.training2

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.cardview.widget.CardView
import app.lannetro.AppUtils
import app.lannetro.ImageUtils
import com.bumptech.glide.RequestManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageTask
import com.google.firebase.storage.UploadTask
import compressionconfig.Configuration
import compressionconfig.SharedStorageConfiguration
import compressionconfig.StorageLocation
import horse.schvung.equilab.R
import time.Clock
import training.Training
import training.VideoType
import videocompressor.CompressionListener
import videocompressor.VideoCompressor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The loading view acts as a cancel button while shown. The camera view is shown in its place
 * whenever no upload runs. New cards go into the container just before its last child.
 */
class TrainingMediaManager(val context: Activity, val loadingView: View, val cameraImage: View, val container: LinearLayout) {

    /**
     * Maps each card view in the container to the storage key of its image; the remove sheet and
     * syncImages read it.
     */
    val imageViewKeys = HashMap<View, String>()
    val videoViewKeys = HashMap<View, String>()
    /**
     * Holds the thumbnail download Uri for each video card whose thumbnail upload finished.
     */
    private val imageUris = HashMap<View, Uri>()
    /**
     * Videos uploaded in this session that are not yet saved in the training, keyed by storage
     * key, each with its built VideoType.
     */
    private val pendingVideos = HashMap<String, VideoType>()
    /**
     * Keys of images with a card that are not yet in the training; the value is always true.
     */
    private val pendingImages = HashMap<String, Boolean>()

    /**
     * The latest upload started by addImageItem or addVideoItem, kept so cancelUpload can cancel
     * it.
     */
    private var uploadTask: StorageTask<UploadTask.TaskSnapshot>? = null
    /**
     * One state for the whole manager, so only one add is tracked at a time, and each new add
     * resets it to START.
     */
    private var uploadState = UploadState.START

    /**
     * A tap on the loading view cancels whatever upload is running.
     */
    init {
        loadingView.setOnClickListener {
            cancelUpload()
        }
    }

    /**
     * Keeps the training's images that still have a card, then adds the pending ones. Example:
     * training {a, b}, cards for a and c, pending {c} gives {a, c}, so b, whose card was removed,
     * drops out.
     */
    fun getPendingImagesFor(training: Training): HashMap<String, Boolean> {
        val map = HashMap<String, Boolean>()
        for ((k, v) in training.images) {
            if (imageViewKeys.values.contains(k)) {
                map[k] = v
            }
        }
        // Pending entries go in last, so they win over a training entry with the same key.
        map.putAll(pendingImages)
        return map
    }


    /**
     * Same merge as getPendingImagesFor, applied to videos with their VideoType values.
     */
    fun getPendingVideosFor(training: Training): HashMap<String, VideoType> {
        val map = HashMap<String, VideoType>()
        for ((k, v) in training.videos) {
            if (videoViewKeys.values.contains(k)) {
                map[k] = v
            }
        }
        map.putAll(pendingVideos)
        return map
    }

    // Deletes the thumbnail and then the video stored under the key
    private fun fetchVideoUrl(key: String, viewToRemove: View?, callback: (View?) -> Unit) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.getReferenceFromUrl(context.getString(R.string.bucket_ref)).child("trainingimages").child(key)
        val deleteTask = storageRef.delete()

        // The video is deleted only after the thumbnail delete succeeds; if that fails, the video
        // stays and the callback never runs.
        deleteTask.addOnSuccessListener {
            val storageRef2 = storage.getReferenceFromUrl(context.getString(R.string.bucket_ref)).child("trainingvideos").child(key)
            val deleteTask2 = storageRef2.delete()

            deleteTask2.addOnSuccessListener {
                callback.invoke(viewToRemove)
            }
        }
    }

    /**
     * Undoes a video add after its thumbnail could not be made or uploaded: the card mapping is
     * dropped, the card is never added to the container, and the camera view comes back.
     */
    private fun showThumbnailFailure(itemView: View) {
        videoViewKeys.remove(itemView)
        Toast.makeText(context, R.string.general_please_check_internet, Toast.LENGTH_LONG).show()
        loadingView.visibility = View.GONE
        cameraImage.visibility = View.VISIBLE
    }

    /**
     * Shows a video card for the key. If the training already has the key, the card is only
     * loaded. Otherwise the chain runs compressVideo, uploadVideoFile, thumbnail creation and
     * uploadThumbnail, and the card joins the container only after every step succeeds.
     */
    fun addVideoItem(glide: RequestManager, uri: Uri, key: String, holderTraining: Training) {
        uploadState = UploadState.START
        loadingView.visibility = View.VISIBLE
        cameraImage.visibility = View.GONE

        val inflater = context.layoutInflater
        val itemView = inflater.inflate(R.layout.image_item_layout, null, false)
        val image = itemView.findViewById<ImageView>(R.id.image)
        val videoIcon = itemView.findViewById<ImageView>(R.id.videoIcon)
        val card = itemView.findViewById<CardView>(R.id.card)
        // The tag lets the remove sheet get back from the tapped card to the whole item view,
        // which is the key into videoViewKeys.
        card.tag = itemView
        card.setOnClickListener {
            showRemoveVideoSheet(it, holderTraining)
        }


        // An existing key means the video is already stored, so no compression or upload takes
        // place.
        if (holderTraining.videos[key] != null) {
            // Video has been uploaded so just load in with the same key
            videoViewKeys[itemView] = key
            if (!context.isFinishing && !context.isDestroyed) {
                glide.load(uri).into(image)
                videoIcon.visibility = View.VISIBLE
                loadingView.visibility = View.GONE
                cameraImage.visibility = View.VISIBLE
                // Inserting at childCount - 1 places the card before the last child, which stays
                // last.
                container.addView(itemView, container.childCount - 1)
            }


        } else if (uploadState != UploadState.CANCELLED) {
            // The state is set before compression starts, so a tap on the loading view clears the
            // video cache instead of cancelling an upload.
            uploadState = UploadState.COMPRESSING_VIDEO
            compressVideo(context, uri) { file ->
                if (uploadState != UploadState.CANCELLED && file != null) {
                    // The compression callback checks for CANCELLED before this step, so a
                    // cancelled compression never leads to an upload.
                    uploadState = UploadState.UPLOADING_VIDEO
                    // The task is stored so cancelUpload can stop it. Here `it` is the video's
                    // download Uri, which is later put into VideoType.
                    uploadTask = uploadVideoFile(holderTraining, file, key) {
                        it?.let {
                            uploadState = UploadState.DONE
                            videoViewKeys[itemView] = key
                            if (!context.isFinishing && !context.isDestroyed) {
                                val path = ImageUtils.getPathFromUri(context, uri) ?: ""
                                videoIcon.visibility = View.VISIBLE
                                val mmr = MediaMetadataRetriever()
                                mmr.setDataSource(context, uri)
                                // Duration is in milliseconds as a string. "0" is used when it is
                                // missing, so the division below gives 0.
                                val durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0"
                                // The METADATA_KEY_DATE string becomes the sixth VideoType
                                // argument. If it is missing, toString turns the null into the
                                // text "null".
                                val size = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE).toString()
                                // 120 is used when the metadata lacks a dimension. Only the Q and
                                // later thumbnail call uses this size.
                                val width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 120
                                val height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 120
                                mmr.release()
                                val size2 = Size(width, height)
                                // Android Q and later build the thumbnail from a File with a
                                // target size and can throw IOException, which yields null. Older
                                // versions use the path-based MINI_KIND call.
                                val thumb = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    try {
                                        ThumbnailUtils.createVideoThumbnail(File(path), size2, null)
                                    } catch (e: IOException) {
                                        null
                                    }
                                } else {
                                    ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND)
                                }
                                glide.load(thumb).into(image)
                                // Integer division truncates, e.g. "65432" ms gives 65.
                                val duration = durationString.toInt() / 1000
                                // The thumbnail is uploaded under the same key as the video, in
                                // the images folder. fetchVideoUrl relies on this to delete both.
                                thumb?.let { thumbnail ->
                                    uploadThumbnail(holderTraining, thumbnail, key) { thumbUri ->
                                        val currentKey = AppUtils.getCurrentUserId()
                                        thumbUri?.let { tUri ->
                                            imageUris[itemView] = tUri
                                            // The video only becomes pending after both the video
                                            // and the thumbnail URLs are known.
                                            pendingVideos[key] = VideoType(it.toString(), tUri.toString(), currentKey, Clock.now(), duration, size)
                                            loadingView.visibility = View.GONE
                                            cameraImage.visibility = View.VISIBLE
                                            container.addView(itemView, container.childCount - 1)
                                        } ?: showThumbnailFailure(itemView)
                                    }
                                } ?: showThumbnailFailure(itemView)
                            }
                        } ?: run {
                        // A null result while still UPLOADING_VIDEO means the upload failed. After
                        // cancelUpload the state reads CANCELLED, so no message is shown.
                        if (uploadState == UploadState.UPLOADING_VIDEO) {
                            // Upload must have failed
                            uploadState = UploadState.DONE
                            Toast.makeText(context, R.string.general_please_check_internet, Toast.LENGTH_LONG).show()
                            loadingView.visibility = View.GONE
                            cameraImage.visibility = View.VISIBLE
                        }
                    }
                    }
                } else if (uploadState == UploadState.COMPRESSING_VIDEO) {
                    // Compression produced no file without a cancel, so the spinner is reset.
                    // After a cancel, cancelUpload has already done this.
                    uploadState = UploadState.DONE
                    loadingView.visibility = View.GONE
                    cameraImage.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Copies the picked content into a new file under the app's "video" folder. Files under 6 MiB
     * are passed on as they are; larger ones go through VideoCompressor. In each branch the
     * callback gets the file to upload or null.
     */
    private fun compressVideo(context: Context, imageUri: Uri, function: (File?) -> Unit) {
        // Without external storage this calls function with null and returns.
        val videoCacheFolder = context.getExternalFilesDir("video") ?: run {
            function.invoke(null)
            return
        }

        if (!videoCacheFolder.exists()) {
            videoCacheFolder.mkdirs()
        }

        // The millisecond timestamp keeps each copy's name apart from earlier copies in the same
        // folder.
        val destFile = File(videoCacheFolder, "${System.currentTimeMillis()}_video.mp4")
        if (destFile.exists()) {
            destFile.delete()
        }
        try {
            destFile.createNewFile()
        } catch (e: IOException) {
            function.invoke(null)
            return
        }
        try {
            context.contentResolver.openInputStream(imageUri).use { input ->
                FileOutputStream(destFile).use { output -> input?.copyTo(output) }
            }
        } catch (e: IOException) {
            function.invoke(null)
            return
        }

        // Whole-MiB integer division: 6,291,455 bytes gives 5 and skips compression, while
        // 6,291,456 gives 6 and compresses.
        if (destFile.length() / 1024 / 1024 < 6) {
            function.invoke(destFile)
        } else {
            try {
                // The compressor runs asynchronously. Its success, failure and cancel callbacks
                // each call the function once with a file or null.
                VideoCompressor.start(
                    context,
                    listOf(Uri.fromFile(destFile)),
                    isStreamable = false,
                    sharedStorageConfiguration = SharedStorageConfiguration(StorageLocation.movies),
                    configureWith = Configuration(
                        isMinBitrateCheckEnabled = false,
                        videoNames = listOf("compressed_video.mp4"),
                    ),
                    listener = object : CompressionListener {
                        override fun onProgress(index: Int, percent: Float) {
                        }

                        override fun onStart(index: Int) {
                        }

                        // A null path counts as failure, so the caller never gets a File built
                        // from null.
                        override fun onSuccess(index: Int, size: Long, path: String?) {
                            path?.let {
                                function.invoke(File(it))
                            } ?: function.invoke(null)
                        }

                        override fun onFailure(index: Int, failureMessage: String) {
                            function.invoke(null)
                        }

                        override fun onCancelled(index: Int) {
                            function.invoke(null)
                        }
                    }
                )
            } catch (e: Exception) {
                function.invoke(null)
            }
        }
    }

    /**
     * Stops any running compression and deletes every file in the "video" folder, including copies
     * still waiting to upload.
     */
    fun clearVideoCache() {
        val folder = context.getExternalFilesDir("video") ?: return
        VideoCompressor.cancel()
        if (folder.exists()) {
            val files = folder.listFiles() ?: return
            for (file in files) {
                file.delete()
            }
        }
    }


    // Deletes the stored files of all pending images and videos
    fun retryPendingUploads() {
        // Null views and empty callbacks mean nothing in the container or the maps changes.
        pendingImages.keys.forEach { key ->
            fetchImageUrl(key, null) { }
        }
        pendingVideos.keys.forEach { key ->
            fetchVideoUrl(key, null) { }
        }
    }

    // Deletes the stored files of the training's media that have no item in the view
    fun syncImages(training: Training) {
        val images = training.images
        val videos = training.videos

        // A key counts as shown when any card maps to it. Each lookup scans the map's values.
        for (key in images.keys) {
            if (!imageViewKeys.values.contains(key)) {
                fetchImageUrl(key, null) { }
            }
        }

        for (key in videos.keys) {
            if (!videoViewKeys.values.contains(key)) {
                fetchVideoUrl(key, null) { }

            }
        }
    }


    // Deletes the image stored under the key
    private fun fetchImageUrl(key: String, viewToRemove: View?, callback: (View?) -> Unit) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.getReferenceFromUrl(context.getString(R.string.bucket_ref)).child("trainingimages").child(key)
        val deleteTask = storageRef.delete()

        // The callback runs only on success, so a failed delete leaves the card in place.
        deleteTask.addOnSuccessListener {
            callback.invoke(viewToRemove)
        }
    }

    /**
     * Scales the longer side down to 1200 px, keeping the aspect ratio, then encodes JPEG at
     * quality 75.
     */
    private fun compressBitmap(bitmap: Bitmap): ByteArrayOutputStream {
        var outputBitmap = bitmap
        val width: Int = outputBitmap.width
        val height: Int = outputBitmap.height

        if (width > 1200 || height > 1200) {
            val newWidthG: Int
            val newHeightG: Int

            if (width > height) {
                newWidthG = 1200
                // Example: 4000x3000 gives 1200 and 3000*1200/4000 = 900. A 1000x2400 image takes
                // the other branch and gives 500x1200.
                newHeightG = height * newWidthG / width
            } else {
                newHeightG = 1200
                newWidthG = width * newHeightG / height
            }

            outputBitmap = Bitmap.createScaledBitmap(outputBitmap, newWidthG, newHeightG, true)
        }

        val baos = ByteArrayOutputStream()
        outputBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos)
        return baos
    }


    /**
     * Adds a card for an image that already has a link, so nothing is uploaded and uploadState is
     * left untouched.
     */
    fun addLinkImageItem(glide: RequestManager, link: String, key: String, holderTraining: Training) {
        loadingView.visibility = View.VISIBLE
        cameraImage.visibility = View.GONE

        val uri = Uri.parse(link)
        val inflater = context.layoutInflater
        val itemView = inflater.inflate(R.layout.image_item_layout, null, false)
        val image = itemView.findViewById<ImageView>(R.id.image)
        val card = itemView.findViewById<CardView>(R.id.card)
        card.tag = itemView
        card.setOnClickListener {
            showRemoveImageSheet(it, holderTraining)
        }

        if (holderTraining.images[key] != null) {
            // Image has been uploaded so just load in with the same key
            imageViewKeys[itemView] = key
            if (!context.isFinishing && !context.isDestroyed) {
                glide.load(uri).into(image)
                loadingView.visibility = View.GONE
                cameraImage.visibility = View.VISIBLE
                container.addView(itemView, container.childCount - 1)
            }


        } else {
            // A key not yet in the training becomes pending at once, since no upload has to finish
            // first.
            imageViewKeys[itemView] = key
            pendingImages[key] = true

            if (!context.isFinishing && !context.isDestroyed) {
                glide.load(uri).into(image)
                loadingView.visibility = View.GONE
                cameraImage.visibility = View.VISIBLE
                container.addView(itemView, container.childCount - 1)
            }
        }
    }

    /**
     * Uploads the file under the key in the videos folder, tagged with the training's horse and
     * user. done receives the download Uri, or null on upload failure, cancel, or a failed URL
     * lookup.
     */
    fun uploadVideoFile(training: Training, file: File, key: String, done: (Uri?) -> Unit): StorageTask<UploadTask.TaskSnapshot> {
        val storage = FirebaseStorage.getInstance()
        // These retry limits are set on the shared default instance, so they also apply to later
        // calls; uploadImageFile raises them to 10 s.
        storage.maxUploadRetryTimeMillis = 5000
        storage.maxDownloadRetryTimeMillis = 5000
        storage.maxOperationRetryTimeMillis = 5000

        val metadata = StorageMetadata.Builder().setContentType("video/mp4").setCustomMetadata("Horse", training.horse).setCustomMetadata("User", training.user).build()
        val uri = Uri.fromFile(file)
        val storageRef = storage.getReferenceFromUrl(context.getString(R.string.bucket_ref)).child("trainingvideos").child(key)
        val uploadTask = storageRef.putFile(uri, metadata)

        // The returned task is the same upload task with these listeners attached, so cancelling
        // it reaches addOnCanceledListener.
        return uploadTask.addOnSuccessListener {
            storageRef.downloadUrl.addOnSuccessListener {
                done.invoke(it)
            }.addOnFailureListener {
                done.invoke(null)
            }
            // The local copy is deleted as soon as the upload succeeds, without waiting for the
            // download URL.
            file.delete()
        }.addOnFailureListener {
            done.invoke(null)
        }.addOnCanceledListener {
            done.invoke(null)
        }
    }

    /**
     * Compresses the bitmap with compressBitmap and stores it under the given key in the images
     * folder. The function receives the download Uri or null.
     */
    private fun uploadThumbnail(trainingToUpdate: Training, bitmap: Bitmap, imageUri: String, function: (Uri?) -> Unit) {
        val storage = FirebaseStorage.getInstance()
        val metadata = StorageMetadata.Builder().setContentType("image/jpg").setCustomMetadata("Horse", trainingToUpdate.horse).setCustomMetadata("User", trainingToUpdate.user).build()
        val baos = compressBitmap(bitmap)
        val storageRef = storage.getReferenceFromUrl(context.getString(R.string.bucket_ref)).child("trainingimages").child(imageUri)

        val uploadTask = storageRef.putBytes(baos.toByteArray(), metadata)
        uploadTask.addOnSuccessListener {
            storageRef.downloadUrl.addOnSuccessListener {
                function.invoke(it)
            }.addOnFailureListener {
                function.invoke(null)
            }
        }.addOnFailureListener {
            function.invoke(null)
        }
    }

    /**
     * This returns null when the bitmap cannot be loaded. In that case no listener is registered
     * and done is called with null.
     */
    fun uploadImageFile(training: Training, uri: Uri, key: String, done: (Uri?) -> Unit): StorageTask<UploadTask.TaskSnapshot>? {
        val storage = FirebaseStorage.getInstance()
        // These retry limits are set on the shared default instance and stay until uploadVideoFile
        // changes them.
        storage.maxUploadRetryTimeMillis = 10000
        storage.maxDownloadRetryTimeMillis = 10000
        storage.maxOperationRetryTimeMillis = 10000
        val metadata = StorageMetadata.Builder().setContentType("image/jpg").setCustomMetadata("Horse", training.horse).setCustomMetadata("User", training.user).build()

        val bitmap2 = AppUtils.loadOrientedBitmap(uri, context) ?: run {
            done.invoke(null)
            return null
        }
        val baos = compressBitmap(bitmap2)
        val storageRef = storage.getReferenceFromUrl(context.getString(R.string.bucket_ref)).child("trainingimages").child(key)
        val uploadTask = storageRef.putBytes(baos.toByteArray(), metadata)

        return uploadTask.addOnSuccessListener {

            storageRef.downloadUrl.addOnSuccessListener {
                done.invoke(it)
            }.addOnFailureListener {
                done.invoke(null)
            }
            // The bitmap is recycled in each outcome. On success this happens while the download
            // URL lookup is still running, which does not use the bitmap.
            bitmap2.recycle()
        }.addOnFailureListener {
            // Handle failed upload
            done.invoke(null)
            bitmap2.recycle()
        }.addOnCanceledListener {
            // Handle cancelled upload
            done.invoke(null)
            bitmap2.recycle()
        }
    }

    /**
     * Uploads a picked image and adds its card only after the upload succeeds; an already stored
     * key is just loaded.
     */
    fun addImageItem(glide: RequestManager, uri: Uri, key: String, holderTraining: Training) {
        uploadState = UploadState.START
        loadingView.visibility = View.VISIBLE
        cameraImage.visibility = View.GONE

        val inflater = context.layoutInflater
        val itemView = inflater.inflate(R.layout.image_item_layout, null, false)
        val image = itemView.findViewById<ImageView>(R.id.image)
        val card = itemView.findViewById<CardView>(R.id.card)
        card.tag = itemView
        card.setOnClickListener {
            showRemoveImageSheet(it, holderTraining)
        }


        if (holderTraining.images[key] != null) {
            // Image has been uploaded so just load in with the same key
            imageViewKeys[itemView] = key
            if (!context.isFinishing && !context.isDestroyed) {
                glide.load(uri).into(image)
                loadingView.visibility = View.GONE
                cameraImage.visibility = View.VISIBLE
                container.addView(itemView, container.childCount - 1)
            }

        } else if (uploadState != UploadState.CANCELLED) {
            uploadState = UploadState.UPLOADING_PICTURE
            // A null task, when the bitmap fails to load, is stored as is. done has already been
            // called with null by then.
            uploadTask = uploadImageFile(holderTraining, uri, key) {
                if (it != null) {
                    uploadState = UploadState.DONE
                    imageViewKeys[itemView] = key
                    // The key becomes pending, so getPendingImagesFor reports it until the
                    // training includes it.
                    pendingImages[key] = true
                    if (!context.isFinishing && !context.isDestroyed) {
                        glide.load(uri).into(image)
                        loadingView.visibility = View.GONE
                        cameraImage.visibility = View.VISIBLE
                        container.addView(itemView, container.childCount - 1)
                    }
                } else if (uploadState == UploadState.UPLOADING_PICTURE) {
                    uploadState = UploadState.DONE
                    Toast.makeText(context, R.string.general_please_check_internet, Toast.LENGTH_LONG).show()
                    loadingView.visibility = View.GONE
                    cameraImage.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Offers removal of an image card. `it` is the tapped card, whose tag holds the item view.
     */
    private fun showRemoveImageSheet(it: View, training: Training) {
        val bottomSheetDialog = BottomSheetDialog(context)
        val confirmPopUpView = context.layoutInflater.inflate(R.layout.bottom_sheet_remove_image, null)
        val deleteButton: LinearLayout = confirmPopUpView.findViewById(R.id.deleteImage)

        deleteButton.setOnClickListener { view: View? ->
            val view = it.tag as? View ?: return@setOnClickListener
            val imageKey = imageViewKeys[view] ?: return@setOnClickListener
            // A key saved in the training loses only its card here; syncImages later deletes files
            // whose key has no card. A pending key has its stored file deleted at once.
            if (training.images[imageKey] != null) {
                container.removeView(view)
                imageViewKeys.remove(view)
            } else {
                //Uploaded already so remove from storage
                pendingImages.remove(imageKey)
                // The card leaves the container only after the storage delete succeeds.
                fetchImageUrl(imageKey, view) {
                    container.removeView(it)
                }
            }
            bottomSheetDialog.cancel()
        }

        bottomSheetDialog.setContentView(confirmPopUpView)
        bottomSheetDialog.show()
    }

    /**
     * Same flow as showRemoveImageSheet, using the video maps and fetchVideoUrl, which deletes
     * both the thumbnail and the video.
     */
    private fun showRemoveVideoSheet(it: View, training: Training) {
        val bottomSheetDialog = BottomSheetDialog(context)
        val confirmPopUpView = context.layoutInflater.inflate(R.layout.bottom_sheet_remove_image, null)
        val deleteButton: LinearLayout = confirmPopUpView.findViewById(R.id.deleteImage)

        deleteButton.setOnClickListener { view: View ->
            val view = it.tag as? View ?: return@setOnClickListener
            val videoKey = videoViewKeys[view] ?: return@setOnClickListener
            if (training.videos[videoKey] != null) {
                container.removeView(view)
                videoViewKeys.remove(view)
            } else {
                //Uploaded already so remove from storage
                pendingVideos.remove(videoKey)
                fetchVideoUrl(videoKey, view) {
                    container.removeView(it)
                }
            }
            bottomSheetDialog.cancel()
        }

        bottomSheetDialog.setContentView(confirmPopUpView)
        bottomSheetDialog.show()
    }

    /**
     * Stops the work matching the current state. A cancel during compression deletes the cached
     * copies, and one during an upload cancels the stored task.
     */
    fun cancelUpload() {
        when (uploadState) {
            UploadState.COMPRESSING_VIDEO -> clearVideoCache()
            UploadState.UPLOADING_VIDEO, UploadState.UPLOADING_PICTURE -> uploadTask?.cancel()
            else -> {
            }
        }

        // The state is set after the stop, so the null callbacks that follow see CANCELLED and
        // skip their failure message.
        uploadState = UploadState.CANCELLED
        loadingView.visibility = View.GONE
        cameraImage.visibility = View.VISIBLE
    }


    /**
     * Video adds move from START to COMPRESSING_VIDEO, UPLOADING_VIDEO and DONE. Picture adds move
     * from START to UPLOADING_PICTURE and DONE. cancelUpload sets CANCELLED from any state.
     */
    enum class UploadState {
        START, CANCELLED, COMPRESSING_VIDEO, UPLOADING_VIDEO, UPLOADING_PICTURE, DONE
    }
}
