/*
 * Supplies two argument-less navigation actions from account creation, one to the privacy policy
 * and one to the terms of use; each call returns a new ActionOnlyNavDirections carrying only the
 * action's resource id.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

public class CreateAccountFragmentDirections {
  private CreateAccountFragmentDirections() {
  }

  public static NavDirections actionCreateAccountFragmentToPrivacyPolicyFragment() {
    return new ActionOnlyNavDirections(R.id.action_createAccountFragment_to_privacyPolicyFragment);
  }

  public static NavDirections actionCreateAccountFragmentToTermsOfUseFragment() {
    return new ActionOnlyNavDirections(R.id.action_createAccountFragment_to_termsOfUseFragment);
  }
}
