/*
 * Supplies argument-free navigation requests from the email login screen to account creation,
 * password recovery and the splash screen. Each factory wraps one action id in
 * ActionOnlyNavDirections, and the target receives no arguments.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

public class LoginWithEmailFragmentDirections {
  private LoginWithEmailFragmentDirections() {
  }

  public static NavDirections actionLoginWithEmailFragmentToCreateAccountFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginWithEmailFragment_to_createAccountFragment);
  }

  public static NavDirections actionLoginWithEmailFragmentToRecoverPasswordFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginWithEmailFragment_to_recoverPasswordFragment);
  }

  public static NavDirections actionLoginWithEmailFragmentToSplashScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginWithEmailFragment_to_splashScreenFragment);
  }
}
