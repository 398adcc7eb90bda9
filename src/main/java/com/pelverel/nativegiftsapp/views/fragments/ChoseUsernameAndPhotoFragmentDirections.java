/*
 * Supplies the argument-less navigation action from choosing a username and photo to the explore
 * screen, as an ActionOnlyNavDirections that wraps only the action id.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

public class ChoseUsernameAndPhotoFragmentDirections {
  private ChoseUsernameAndPhotoFragmentDirections() {
  }

  public static NavDirections actionChoseUsernameAndPhotoFragmentToExploreFragment() {
    return new ActionOnlyNavDirections(R.id.action_choseUsernameAndPhotoFragment_to_exploreFragment);
  }
}
