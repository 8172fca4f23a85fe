/*
 * Shows a bottom sheet offering picture and camera options, and a video option only when
 * showVideoAlso is set. onCreateView inflates the layout and adjusts the video option and the
 * title by that flag. It then attaches a click listener to each button, and each listener receives
 * this fragment and its host activity.
 */
package horse.schvung.equilab.settings.pictures

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import horse.schvung.equilab.ui.settings.pictures.CameraClickListener
import horse.schvung.equilab.ui.settings.pictures.PictureClickListener
import horse.schvung.equilab.ui.settings.pictures.VideoClickListener

import horse.schvung.equilab.R

class PictureBottomSheetFragment(
    private val fileName: String,
    private val showVideoAlso: Boolean
) : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_picture_bottom_sheet, container, false)

        // Without video, the button is hidden and the layout's own title stays; with video, the
        // title asks for a photo or video.
        if (!showVideoAlso) {
            view.findViewById<View>(R.id.video).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.bottom_sheet_title).text =
                getString(R.string.general_choose_photo_or_video)
        }

        // The listener is attached even when the button is hidden, but a GONE view receives no
        // clicks, so it then stays inert.
        view.findViewById<View>(R.id.video).setOnClickListener(
            VideoClickListener(this, activity)
        )

        // picture button listener
        view.findViewById<View>(R.id.picture)
            .setOnClickListener(
                PictureClickListener(this, activity)
            )

        // camera button listener
        view.findViewById<View>(R.id.camera)
            .setOnClickListener(
                CameraClickListener(this, activity)
            )

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Intentionally does not call the superclass implementation.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }
}
