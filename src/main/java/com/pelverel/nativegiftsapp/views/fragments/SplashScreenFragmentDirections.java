/*
 * Supplies the two argument-free actions that leave the splash screen, one toward explore and one
 * toward choosing a username and photo. Each returns an ActionOnlyNavDirections built from that
 * action's resource id, so its getArguments yields an empty Bundle.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

public class SplashScreenFragmentDirections {
  private SplashScreenFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSplashScreenFragmentToExploreFragment() {
    return new ActionOnlyNavDirections(R.id.action_splashScreenFragment_to_exploreFragment);
  }

  @NonNull
  public static NavDirections actionSplashScreenFragmentToChoseUsernameAndPhotoFragment() {
    return new ActionOnlyNavDirections(R.id.action_splashScreenFragment_to_choseUsernameAndPhotoFragment);
  }
}
