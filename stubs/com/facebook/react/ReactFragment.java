package com.facebook.react;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Stand-in for React Native's ReactFragment: its view is a ReactRootView for the component named in
 * its arguments, with the launch options given there.
 */
public class ReactFragment extends Fragment {
  @Override
  public @Nullable View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    ReactRootView rootView = new ReactRootView(requireContext());
    Bundle arguments = getArguments();
    if (arguments != null) {
      rootView.startReactApplication(
          ((ReactApplication) requireActivity().getApplication()).getReactNativeHost().getReactInstanceManager(),
          arguments.getString("arg_component_name"),
          arguments.getBundle("arg_launch_options"));
    }
    return rootView;
  }
}
