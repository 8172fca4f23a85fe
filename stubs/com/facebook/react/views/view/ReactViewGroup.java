package com.facebook.react.views.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * Stand-in for React Native's ReactViewGroup, the view behind a JavaScript View: its overflow
 * style, and its children drawn in their own order, as no z-index is set here.
 */
public class ReactViewGroup extends FrameLayout {
  private @Nullable String mOverflow;

  public ReactViewGroup(Context context) {
    super(context);
  }

  public @Nullable String getOverflow() {
    return mOverflow;
  }

  public void setOverflow(@Nullable String overflow) {
    mOverflow = overflow;
  }

  public int getZIndexMappedChildIndex(int index) {
    return index;
  }
}
