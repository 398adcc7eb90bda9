/*
 * Supplies three navigation actions without arguments from the privacy screen: to terms of use, to
 * the privacy policy and to the splash screen. Each is a new ActionOnlyNavDirections that holds
 * only its action id from R.id.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

public class PrivacyFragmentDirections {
  /**
   * Private, so callers use only the static factories.
   */
  private PrivacyFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionPrivacyFragmentToTermsOfUseFragment() {
    return new ActionOnlyNavDirections(R.id.action_privacyFragment_to_termsOfUseFragment);
  }

  @NonNull
  public static NavDirections actionPrivacyFragmentToPrivacyPolicyFragment() {
    return new ActionOnlyNavDirections(R.id.action_privacyFragment_to_privacyPolicyFragment);
  }

  @NonNull
  public static NavDirections actionPrivacyFragmentToSplashScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_privacyFragment_to_splashScreenFragment);
  }
}
