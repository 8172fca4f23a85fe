/*
 * Displays one video or one image full-screen. The boolean extra "videoOrPic" picks the mode, with
 * true (also the default) meaning video, and the "uri" extra gives the media location. The status
 * bar is hidden first. Video plays in the VideoView under a MediaController that gets an extra
 * exit button, and an image is loaded with Glide. In both modes a progress bar shows until the
 * content is ready, and once a video is prepared tintSeekBars recolors the controller's seek bar.
 */
package horse.schvung.equilab

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import app.ui.binding.FullscreenVideoImageBinding

class FullscreenVideoImageActivity : AppCompatActivity() {
    private lateinit var binding: FullscreenVideoImageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FullscreenVideoImageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // API 30 and up hide the status bar through the insets controller, and older versions fall
        // back to the deprecated fullscreen window flag.
        if (Build.VERSION.SDK_INT >= 30) {
            val controller = window.insetsController
            controller?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        binding.closeButton.setOnClickListener {
            finish()
            return@setOnClickListener
        }

        val intent = intent
        // A missing extra falls back to true, so an intent without "videoOrPic" opens the video
        // branch.
        val result = intent.getBooleanExtra("videoOrPic", true)
        if (result) {
            binding.videoView.visibility = View.VISIBLE
            binding.progressBarForFullScreen.visibility =  View.VISIBLE
            val url = intent.getStringExtra("uri")
            val mediaController: MediaController = object : MediaController(this) {
                // Each call adds another 100x100 exit button at the top end of the controller. The
                // anchor must be non-null because its context builds the button.
                override fun setAnchorView(view: View?) {
                    super.setAnchorView(view)
                    val context = view!!.context
                    val btnFullScreen = Button(context)
                    btnFullScreen.setBackgroundResource(R.drawable.exit_fullscreen)
                    btnFullScreen.setOnClickListener {
                        finish()
                    }
                    // These sizes and margins are raw pixels, not dp, so the button looks smaller
                    // on denser screens.
                    val params = FrameLayout.LayoutParams(100, 100).apply {
                        gravity = Gravity.END
                        topMargin = 35
                        rightMargin = 50
                    }
                    addView(btnFullScreen, params)
                }
            }
            // Until the video is prepared, a tap on the video closes the screen.
            binding.videoView.setOnClickListener {
                finish()
            }
            binding.videoView.setOnPreparedListener {
                binding.progressBarForFullScreen.visibility = View.GONE
                // After preparation the close-on-tap listener is removed, so taps reach the media
                // controller instead of finishing the activity.
                binding.videoView.setOnClickListener(null)
                // Tinting waits until the video is prepared, after the controller has been
                // anchored and attached.
                tintSeekBars(mediaController)
            }
            binding.videoView.setVideoPath(url)
            mediaController.setAnchorView(binding.videoView)
            binding.videoView.setMediaController(mediaController)
            binding.videoView.start()
        } else {
            val placeholderView = object : AppCompatImageView(this){
                override fun isShown(): Boolean {
                    binding.progressBarForFullScreen.visibility = View.GONE
                    return super.isShown()
                }
            }
            val uri = intent.getStringExtra("uri")
            val photoUri = Uri.parse(uri)
            binding.progressBarForFullScreen.visibility =  View.VISIBLE
            binding.imageView.visibility = View.VISIBLE
            binding.imageView.setOnClickListener {
                finish()
            }
            // The progress bar is hidden only when Glide sets a non-null drawable, so a null
            // resource leaves it showing.
            Glide.with(this).load(photoUri).into(object : DrawableImageViewTarget(binding.imageView) {
                override fun setResource(resource: Drawable?) {
                    super.setResource(resource)
                    if (resource != null) {
                        binding.progressBarForFullScreen.visibility = View.GONE
                    }
                }
            })
        }
    }

    // Walks the controller's views and tints every seek bar white
    fun tintSeekBars(view: View) {
        // Recursion only goes down through MediaController and LinearLayout containers, so a
        // SeekBar inside any other ViewGroup type is never reached.
        if (view is MediaController) {
            for (i in 0 until view.childCount) {
                tintSeekBars(view.getChildAt(i))
            }
        } else if (view is LinearLayout) {
            for (i in 0 until view.childCount) {
                tintSeekBars(view.getChildAt(i))
            }
        } else if (view is SeekBar) {
            // API 29 and up use BlendModeColorFilter and older versions use the PorterDuff
            // overload. SRC_IN keeps each drawable's shape but fills it with white.
            if (Build.VERSION.SDK_INT >= 29) {
                view.progressDrawable.colorFilter =
                        BlendModeColorFilter(Color.WHITE, BlendMode.SRC_IN)
                view.thumb.colorFilter = BlendModeColorFilter(Color.WHITE, BlendMode.SRC_IN)
            } else {
                view.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                view.thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }
        }
    }
}
