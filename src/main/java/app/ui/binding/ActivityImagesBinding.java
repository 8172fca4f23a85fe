/*
 * Gives typed access to the views of the activity_images layout: the image viewer, its toolbar,
 * share sections, progress bars and two map views. Inflate creates the tree from the layout and
 * passes the root to bind, which finds each of the required children by ID in order, stopping at
 * the first absent one with an exception that names it. The root must be a RelativeLayout, since
 * bind casts the view it receives. No nested bindings are used; every field holds a platform,
 * AndroidX or library view type directly.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.MapView;
import com.google.android.material.appbar.AppBarLayout;

import horse.schvung.equilab.R;

/**
 * Created only after all required views were found under the root, so callers can use any field
 * without a null check.
 */
public final class ActivityImagesBinding implements ViewBinding {
  /**
   * Top-level view of the layout; bind casts its argument to this type rather than looking it up.
   */
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageView backButtonImage;

  @NonNull
  public final LinearLayout bottomShareButtons;

  @NonNull
  public final RelativeLayout bottomShareSection;

  @NonNull
  public final ImageView deleteButton;

  @NonNull
  public final ImageView fullImageView;

  @NonNull
  public final HorizontalScrollView horizontalScroll;

  @NonNull
  public final LinearLayout imageViewer;

  @NonNull
  public final AppBarLayout imagesToolbar;

  @NonNull
  public final TextView imagesToolbarText;

  @NonNull
  public final TextView instagramText;

  @NonNull
  public final ProgressBar loadingImages;

  /**
   * The first map view comes from the mapView ID and the second from mapView2, so the two fields
   * are told apart only by the ID each was looked up with.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final MapView secondMapView;

  /**
   * Separate from loadingImages; the two progress bars come from different IDs and are exposed as
   * distinct fields.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView shareIconFacebook;

  @NonNull
  public final ImageView shareIconInstagram;

  @NonNull
  public final ImageView shareIconMore;

  @NonNull
  public final RelativeLayout shareSectionFacebook;

  @NonNull
  public final RelativeLayout shareSectionInstagram;

  @NonNull
  public final RelativeLayout shareSectionMore;

  @NonNull
  public final ViewPager viewPager;

  /**
   * Stores the given views without any lookup or check; callers normally reach it through bind,
   * which verifies each view first.
   */
  public ActivityImagesBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView backButtonImage, @NonNull LinearLayout bottomShareButtons,
      @NonNull RelativeLayout bottomShareSection, @NonNull ImageView deleteButton,
      @NonNull ImageView fullImageView, @NonNull HorizontalScrollView horizontalScroll,
      @NonNull LinearLayout imageViewer, @NonNull AppBarLayout imagesToolbar,
      @NonNull TextView imagesToolbarText, @NonNull TextView instagramText,
      @NonNull ProgressBar loadingImages, @NonNull MapView mapView,
      @NonNull MapView secondMapView, @NonNull ProgressBar progressBar,
      @NonNull ImageView shareIconFacebook, @NonNull ImageView shareIconInstagram,
      @NonNull ImageView shareIconMore, @NonNull RelativeLayout shareSectionFacebook,
      @NonNull RelativeLayout shareSectionInstagram, @NonNull RelativeLayout shareSectionMore,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.backButtonImage = backButtonImage;
    this.bottomShareButtons = bottomShareButtons;
    this.bottomShareSection = bottomShareSection;
    this.deleteButton = deleteButton;
    this.fullImageView = fullImageView;
    this.horizontalScroll = horizontalScroll;
    this.imageViewer = imageViewer;
    this.imagesToolbar = imagesToolbar;
    this.imagesToolbarText = imagesToolbarText;
    this.instagramText = instagramText;
    this.loadingImages = loadingImages;
    this.mapView = mapView;
    this.secondMapView = secondMapView;
    this.progressBar = progressBar;
    this.shareIconFacebook = shareIconFacebook;
    this.shareIconInstagram = shareIconInstagram;
    this.shareIconMore = shareIconMore;
    this.shareSectionFacebook = shareSectionFacebook;
    this.shareSectionInstagram = shareSectionInstagram;
    this.shareSectionMore = shareSectionMore;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImagesBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attach set to false, so the root is built without a
    // container to take layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in the inflater call; the parent is passed only to supply layout
    // params, and any attaching is done on the next line.
    View root = inflater.inflate(R.layout.activity_images, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    // Bind runs after any addView, so a missing view throws while the root already sits in parent.
    return bind(root);
  }

  @NonNull
  public static ActivityImagesBinding bind(@NonNull View rootView) {
    // Kept outside the labelled block so the ID that failed stays available after the break for
    // the error message.
    int id;
    // Any failed lookup breaks out of this block; only the final return exits without reaching the
    // error path.
    missingId: {
      id = R.id.backButtonImage;
      // findChildViewById searches the root's descendants for the ID and returns null if none
      // matches, which is the only case that takes the break.
      ImageView backButtonImage = ViewBindings.findChildViewById(rootView, id);
      if (backButtonImage == null) {
        break missingId;
      }

      id = R.id.bottom_share_buttons;
      LinearLayout bottomShareButtons = ViewBindings.findChildViewById(rootView, id);
      if (bottomShareButtons == null) {
        break missingId;
      }

      id = R.id.bottom_share_section;
      RelativeLayout bottomShareSection = ViewBindings.findChildViewById(rootView, id);
      if (bottomShareSection == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.fullImageView;
      ImageView fullImageView = ViewBindings.findChildViewById(rootView, id);
      if (fullImageView == null) {
        break missingId;
      }

      id = R.id.horizontalScroll;
      HorizontalScrollView horizontalScroll = ViewBindings.findChildViewById(rootView, id);
      if (horizontalScroll == null) {
        break missingId;
      }

      id = R.id.imageViewer;
      LinearLayout imageViewer = ViewBindings.findChildViewById(rootView, id);
      if (imageViewer == null) {
        break missingId;
      }

      id = R.id.images_toolbar;
      AppBarLayout imagesToolbar = ViewBindings.findChildViewById(rootView, id);
      if (imagesToolbar == null) {
        break missingId;
      }

      // This resource name joins toolbar and text in lower case, unlike the field name, so the
      // lookup must use this exact spelling.
      id = R.id.imagesToolbartext;
      TextView imagesToolbarText = ViewBindings.findChildViewById(rootView, id);
      if (imagesToolbarText == null) {
        break missingId;
      }

      id = R.id.instagram_text;
      TextView instagramText = ViewBindings.findChildViewById(rootView, id);
      if (instagramText == null) {
        break missingId;
      }

      id = R.id.loading_images;
      ProgressBar loadingImages = ViewBindings.findChildViewById(rootView, id);
      if (loadingImages == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.mapView2;
      MapView secondMapView = ViewBindings.findChildViewById(rootView, id);
      if (secondMapView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.share_icon_facebook;
      ImageView shareIconFacebook = ViewBindings.findChildViewById(rootView, id);
      if (shareIconFacebook == null) {
        break missingId;
      }

      id = R.id.share_icon_instagram;
      ImageView shareIconInstagram = ViewBindings.findChildViewById(rootView, id);
      if (shareIconInstagram == null) {
        break missingId;
      }

      id = R.id.share_icon_more;
      ImageView shareIconMore = ViewBindings.findChildViewById(rootView, id);
      if (shareIconMore == null) {
        break missingId;
      }

      id = R.id.share_section_facebook;
      RelativeLayout shareSectionFacebook = ViewBindings.findChildViewById(rootView, id);
      if (shareSectionFacebook == null) {
        break missingId;
      }

      id = R.id.share_section_instagram;
      RelativeLayout shareSectionInstagram = ViewBindings.findChildViewById(rootView, id);
      if (shareSectionInstagram == null) {
        break missingId;
      }

      id = R.id.share_section_more;
      RelativeLayout shareSectionMore = ViewBindings.findChildViewById(rootView, id);
      if (shareSectionMore == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // All twenty-one lookups succeeded; the cast needs the bound view itself to be a
      // RelativeLayout.
      return new ActivityImagesBinding((RelativeLayout) rootView, backButtonImage,
          bottomShareButtons, bottomShareSection, deleteButton, fullImageView, horizontalScroll,
          imageViewer, imagesToolbar, imagesToolbarText, instagramText, loadingImages, mapView,
          secondMapView, progressBar, shareIconFacebook, shareIconInstagram, shareIconMore,
          shareSectionFacebook, shareSectionInstagram, shareSectionMore, viewPager);
    }
    // id holds the first ID not found; for instance, if every view through loading_images exists
    // but mapView does not, the loop stops there and the message names mapView through
    // getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception replaces a partly built binding, so no instance ever carries a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
