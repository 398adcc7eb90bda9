/*
 * Exposes one navigation action, with no arguments, from the profile screen to the change-password
 * screen, by wrapping its action id in ActionOnlyNavDirections.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

public class MyProfileFragmentDirections {
  private MyProfileFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMyProfileFragmentToChangePasswordFragment() {
    return new ActionOnlyNavDirections(R.id.action_myProfileFragment_to_changePasswordFragment);
  }
}
