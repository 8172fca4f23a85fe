/*
 * Wraps the activity_fullscreen_video_image layout, whose FrameLayout root holds a close button,
 * an image view, a progress bar and a video view, and gives callers typed access to all four.
 * inflate creates the view tree from the layout and delegates to bind. bind can also be called on
 * a tree inflated elsewhere. Every child must be present, or bind throws with the resource name of
 * the first one not found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class FullscreenVideoImageBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootView;

    @NonNull
    public final AppCompatImageButton closeButton;

    @NonNull
    public final AppCompatImageView imageView;

    @NonNull
    public final ProgressBar progressBarForFullScreen;

    @NonNull
    public final VideoView videoView;

    public FullscreenVideoImageBinding(@NonNull FrameLayout rootView,
            @NonNull AppCompatImageButton closeButton, @NonNull AppCompatImageView imageView,
            @NonNull ProgressBar progressBarForFullScreen, @NonNull VideoView videoView) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.imageView = imageView;
        this.progressBarForFullScreen = progressBarForFullScreen;
        this.videoView = videoView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FullscreenVideoImageBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut with no parent and no attachment; the returned root is not yet part of any view
        // hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FullscreenVideoImageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; attaching happens through addView below,
        // which needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_fullscreen_video_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FullscreenVideoImageBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // id is reassigned before each lookup, so on break it names the view that was just not
        // found; for example, if imageView is present but progressBarForFullScreen is not, the
        // message ends in :id/progressBarForFullScreen.
        missingId: {
            // The closeButton field is filled from the view whose id is close_Button, so the
            // layout must keep that exact spelling and case.
            id = R.id.close_Button;
            AppCompatImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.imageView;
            AppCompatImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.progressBarForFullScreen;
            ProgressBar progressBarForFullScreen = ViewBindings.findChildViewById(rootView, id);
            if (progressBarForFullScreen == null) {
                break missingId;
            }

            id = R.id.videoView;
            VideoView videoView = ViewBindings.findChildViewById(rootView, id);
            if (videoView == null) {
                break missingId;
            }

            // The root must be a FrameLayout; any other root type throws ClassCastException after
            // all four lookups succeed.
            return new FullscreenVideoImageBinding((FrameLayout) rootView, closeButton, imageView,
                    progressBarForFullScreen, videoView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
