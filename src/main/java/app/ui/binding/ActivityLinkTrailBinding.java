/*
 * Binds the four views of the activity_link_trail layout (a button, a close image, a frame
 * container and a title text) under a LinearLayout root. The inflate overloads create the tree and
 * pass it to bind, which looks up each child by ID in order and throws an exception naming the
 * first one it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import horse.schvung.equilab.R;

public final class ActivityLinkTrailBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button clearButton;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final FrameLayout linkTrailLayout;

  @NonNull
  public final TextView selectTrailToolName;

  /**
   * Only stores the given views; bind is the path that makes sure each one exists first.
   */
  public ActivityLinkTrailBinding(@NonNull LinearLayout rootView, @NonNull Button clearButton,
      @NonNull ImageView closeButton, @NonNull FrameLayout linkTrailLayout,
      @NonNull TextView selectTrailToolName) {
    this.rootView = rootView;
    this.clearButton = clearButton;
    this.closeButton = closeButton;
    this.linkTrailLayout = linkTrailLayout;
    this.selectTrailToolName = selectTrailToolName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLinkTrailBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the layout with no parent and does not attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLinkTrailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; the parent only provides layout params, and addView on the
    // next line attaches the root when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_link_trail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLinkTrailBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block with id still holding its ID, skipping the return.
    missingId: {
      id = R.id.clear_button;
      Button clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.link_trail_layout;
      FrameLayout linkTrailLayout = ViewBindings.findChildViewById(rootView, id);
      if (linkTrailLayout == null) {
        break missingId;
      }

      id = R.id.selectTrailToolName;
      TextView selectTrailToolName = ViewBindings.findChildViewById(rootView, id);
      if (selectTrailToolName == null) {
        break missingId;
      }

      // The root handed to bind must itself be a LinearLayout, or this cast fails.
      return new ActivityLinkTrailBinding((LinearLayout) rootView, clearButton, closeButton,
          linkTrailLayout, selectTrailToolName);
    }
    // Turns the failed ID into its resource name so the exception message says which view was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
