/*
 * Hosts the React Native "Records" screen for one horse and acts as the native side of two pickers
 * it can trigger. Camera captures arrive through pickerHelper and are pushed to JavaScript as an
 * "onImagesPicked" event. Document picks through pickLauncher are copied into a temp file and
 * answered by resolving the stored promise. Permission results for request code 17 either start
 * the camera or, after a permanent denial, send the user to settings. onCreate also stamps
 * AppPrefs.seenHorseRecordsAt.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.media.CameraCapture
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.ImageUtils

class RecordsActivity : ReactBaseActivity() {

    /**
     * Pending JavaScript call answered by pickLauncher; every outcome resolves it, with null on
     * cancel or failure, and it is never rejected.
     */
    var promise: Promise? = null

    val pickerHelper = CameraCapture(this) { filePath ->
        filePath?.let { pickedPath ->
            val file = File(pickedPath)
            val fileUri = Uri.fromFile(file)
            
            val reactApplicationContext = reactNativeHost.reactInstanceManager?.currentReactContext
            val jsonObject = Arguments.createMap().apply {
                putString("name", file.name)
                putString("type", "image/jpeg")
                putInt("size", file.length().toInt())
                putString("uri", fileUri.toString())
            }

            val wrapper = Arguments.createArray()
            wrapper.pushMap(jsonObject)
            communicatorModule()?.sendEvent(reactApplicationContext, "onImagesPicked", wrapper)
        }
    }

    /**
     * Runs when the document picker returns; uri is null if the user cancelled. The display name
     * is needed both for the extension and for the name sent back, so a missing name resolves null
     * just like a cancel.
     */
    val pickLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val fileName = ImageUtils.queryDisplayName(this, uri)
        if (uri != null && fileName != null) {
            // Main dispatcher so the promise is resolved on the main thread, while
            // copyUriToTempFile switches to IO for the copy itself.
            CoroutineScope(Dispatchers.Main).launch {
                // The extension starts at the first dot: "scan.final.pdf" gives ".final.pdf", and
                // a name without a dot gives an empty suffix.
                val dotIndex = fileName.indexOf(".")
                val ext = if (dotIndex >= 0) fileName.substring(dotIndex) else ""
                // copy to temp file first
                val tempFile = copyUriToTempFile(uri, ext)
                val tempUri = tempFile?.let { Uri.fromFile(it) }
                if (tempUri != null) {
                    // send this uri path back to react 
                    val outObj = Arguments.createMap().apply {
                        putString("name", fileName)
                        putString("uri", tempUri.toString())
                    }
                    // The promise carries the file only after a successful copy.
                    promise?.resolve(outObj)
                } else {
                    promise?.resolve(null)
                }
            }
        } else {
            promise?.resolve(null)
        }
    }

    @Throws(IOException::class)
    fun createTempImageFile(context: Context, fileExtension: String): File {
        // The prefix is the local time in the pattern yyyyMMdd_HHmmss followed by "_";
        // createTempFile adds a unique random part between prefix and suffix. If
        // getExternalFilesDir returns null, createTempFile falls back to the default temp
        // directory.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "${timeStamp}_"
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        return File.createTempFile(
            imageFileName,  /* prefix */
            fileExtension, /* suffix */
            storageDir /* directory */
        )
    }
    /**
     * Copies the content behind uri into a new temp file on the IO dispatcher. It returns null
     * when the stream can't be opened or the write throws IOException. The temp file is created
     * only once a stream is open.
     */
    private suspend fun copyUriToTempFile(uri: Uri, fileExtension: String): File? {
        return withContext(Dispatchers.IO) {
            val inputStream: InputStream? = try {
                contentResolver.openInputStream(uri)
            } catch (e: Exception) {
                null
            }
            val file = inputStream?.let { createTempImageFile(this@RecordsActivity, fileExtension) }

            inputStream?.use { input ->
                file?.let { outputFile ->
                    val outputStream = FileOutputStream(outputFile)
                    outputStream.use { output ->
                        try {
                            // readBytes loads the whole document into one array, so memory use
                            // grows with the file size.
                            val buffer = input.readBytes()
                            output.write(buffer)
                        } catch (e: IOException) {
                            CrashReporter.recordNonFatal(Throwable("Failed to write to temp file", e))
                            // Leaves withContext directly with null; the enclosing use blocks
                            // still close both streams on the way out.
                            return@withContext null
                        }
                    }
                }
            }
            file
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing name gives an empty string in the title format rather than the text "null".
        val horseName = intent.getStringExtra("horseName").orEmpty()
        val toolbar = binding.reactBaseToolbar

        toolbar.title = getString(R.string.horse_records_navigation_title, horseName)
        // Set up the navigation icon (back button)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)

        toolbar.setNavigationOnClickListener {
            finish()
        }


        val horseID = intent.getStringExtra("horseID")

        val actBundle = Bundle()
        actBundle.putString("userId", AppUtils.getCurrentUserId())
        actBundle.putString("horseId", horseID)
        // Records when this screen was opened, before the React app starts.
        AppPrefs.seenHorseRecordsAt = Date()


        reactInstance()?.apply {
            setBackgroundResource(R.color.background_react_grey)
            startReactApplication(instanceManager(), "Records", actBundle)
        }

        binding.reactNativeBaseView.addView(reactInstance())
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        // Check if permission is granted
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                // 17 is the only request code acted on after a grant.
                17 -> pickerHelper.launchCamera()
            }
        } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Check if user selected "Deny & don't ask again"
            val showRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
            if (!showRationale) {
                if (requestCode == 17) {
                    val message = getString(R.string.permission_storage_denied_message)
                    AppUtils.showPermissionSettingsDialog(this, message)
                }
            }
        }
    }
    override fun onResume() {
        SegmentAnalyticsScreen.HorseRecords.trackScreen()
        super.onResume()
    }
}
