/*
 * Wraps the social tab layout in a ViewBinding with typed references to an app bar, a toolbar, a
 * tab layout, a ViewPager2, a title text and two RelativeLayout bubbles. inflate inflates
 * R.layout.social_tab_fragment_new without attaching it, adds it to the parent only on request,
 * then passes the root to bind. bind looks up the seven child views in a fixed order and throws a
 * NullPointerException naming the first id it cannot find. The root must be a CoordinatorLayout,
 * because bind casts it to that type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import horse.schvung.equilab.R;

public final class SocialTabFragmentBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final RelativeLayout challengeChatBubble;

  @NonNull
  public final TextView onboardingTitle;

  @NonNull
  public final Toolbar socialFeedToolbar;

  @NonNull
  public final TabLayout socialTabLayout;

  @NonNull
  public final ViewPager2 socialTabViewpager;

  @NonNull
  public final RelativeLayout textBubble;

  /**
   * Stores the views without checks; bind calls this only once all seven lookups have succeeded.
   */
  public SocialTabFragmentBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull RelativeLayout challengeChatBubble, @NonNull TextView onboardingTitle,
      @NonNull Toolbar socialFeedToolbar, @NonNull TabLayout socialTabLayout,
      @NonNull ViewPager2 socialTabViewpager, @NonNull RelativeLayout textBubble) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.challengeChatBubble = challengeChatBubble;
    this.onboardingTitle = onboardingTitle;
    this.socialFeedToolbar = socialFeedToolbar;
    this.socialTabLayout = socialTabLayout;
    this.socialTabViewpager = socialTabViewpager;
    this.textBubble = textBubble;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SocialTabFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SocialTabFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the layout root is returned for bind to cast. The parent still
    // supplies LayoutParams.
    View root = inflater.inflate(R.layout.social_tab_fragment_new, parent, false);
    // A true attachToParent with a null parent calls addView on null. A later bind failure leaves
    // root attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SocialTabFragmentBinding bind(@NonNull View rootView) {
    // id holds the first view id that could not be found, for the error message.
    int id;
    // Any failed lookup breaks out to the error code below. id then holds the view that was
    // missing.
    missingId: {
      // Layout ids here are snake_case and the fields are camelCase, e.g. R.id.app_bar goes into
      // appBar and R.id.text_bubble into textBubble.
      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.challenge_chat_bubble;
      RelativeLayout challengeChatBubble = ViewBindings.findChildViewById(rootView, id);
      if (challengeChatBubble == null) {
        break missingId;
      }

      id = R.id.onboarding_title;
      TextView onboardingTitle = ViewBindings.findChildViewById(rootView, id);
      if (onboardingTitle == null) {
        break missingId;
      }

      id = R.id.social_feed_toolbar;
      Toolbar socialFeedToolbar = ViewBindings.findChildViewById(rootView, id);
      if (socialFeedToolbar == null) {
        break missingId;
      }

      id = R.id.social_tab_layout;
      TabLayout socialTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (socialTabLayout == null) {
        break missingId;
      }

      id = R.id.social_tab_viewpager;
      ViewPager2 socialTabViewpager = ViewBindings.findChildViewById(rootView, id);
      if (socialTabViewpager == null) {
        break missingId;
      }

      id = R.id.text_bubble;
      RelativeLayout textBubble = ViewBindings.findChildViewById(rootView, id);
      if (textBubble == null) {
        break missingId;
      }

      // Runs only when every lookup is non-null; a root of another type throws ClassCastException
      // here.
      return new SocialTabFragmentBinding((CoordinatorLayout) rootView, appBar, challengeChatBubble,
          onboardingTitle, socialFeedToolbar, socialTabLayout, socialTabViewpager, textBubble);
    }
    // Gives the id's package:type/name string; e.g. a missing text_bubble gives a name ending in
    // id/text_bubble.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
