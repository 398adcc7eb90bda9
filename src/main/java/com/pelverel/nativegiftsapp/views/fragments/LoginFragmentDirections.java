/*
 * Supplies argument-free navigation requests from the login screen to email login, the splash
 * screen, the privacy policy and the terms of use. Each factory wraps one action id in a new
 * ActionOnlyNavDirections, so the target receives an empty argument Bundle.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

public class LoginFragmentDirections {
  private LoginFragmentDirections() {
  }

  /**
   * A new object is returned on each call, and it holds nothing beyond the action id.
   */
  public static NavDirections actionLoginFragmentToLoginWithEmailFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginFragment_to_loginWithEmailFragment);
  }

  public static NavDirections actionLoginFragmentToSplashScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginFragment_to_splashScreenFragment);
  }

  public static NavDirections actionLoginFragmentToPrivacyPolicyFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginFragment_to_privacyPolicyFragment);
  }

  public static NavDirections actionLoginFragmentToTermsOfUseFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginFragment_to_termsOfUseFragment);
  }
}
