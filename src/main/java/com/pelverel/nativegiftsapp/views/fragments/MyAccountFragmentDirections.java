/*
 * Builds the navigation requests that leave the account screen. The profile, splash and privacy
 * actions wrap only an action id. Two classes lead to the items screen and carry an optional
 * "destination" string. The two differ only in the action id they report, which selects a
 * navigation action with or without a transition. A caller sets the destination, if needed, and
 * hands the object to navigation, which reads the id and the argument Bundle.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

import java.util.HashMap;

public class MyAccountFragmentDirections {
  private MyAccountFragmentDirections() {
  }

  public static NavDirections actionMyAccountFragmentToMyProfileFragment() {
    return new ActionOnlyNavDirections(R.id.action_myAccountFragment_to_myProfileFragment);
  }

  /**
   * Each call returns a new request with no destination stored, and getArguments then writes null
   * for it.
   */
  public static ActionMyAccountFragmentToMyItemsFragment actionMyAccountFragmentToMyItemsFragment() {
    return new ActionMyAccountFragmentToMyItemsFragment();
  }

  public static NavDirections actionMyAccountFragmentToSplashScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_myAccountFragment_to_splashScreenFragment);
  }

  /**
   * Returns the same kind of destination-carrying request, but one that reports the no-transition
   * action id.
   */
  public static ActionMyAccountFragmentToMyItemsFragmentNoTransition actionMyAccountFragmentToMyItemsFragmentNoTransition(
      ) {
    return new ActionMyAccountFragmentToMyItemsFragmentNoTransition();
  }

  public static NavDirections actionMyAccountFragmentToPrivacyFragment() {
    return new ActionOnlyNavDirections(R.id.action_myAccountFragment_to_privacyFragment);
  }

  public static class ActionMyAccountFragmentToMyItemsFragmentNoTransition implements NavDirections {
    /**
     * Holds the destination only once setDestination has been called, even when the value passed
     * is null.
     */
    private final HashMap arguments = new HashMap();

    private ActionMyAccountFragmentToMyItemsFragmentNoTransition() {
    }

    @NonNull
    public ActionMyAccountFragmentToMyItemsFragmentNoTransition setDestination(
        @Nullable String destination) {
      this.arguments.put("destination", destination);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // A stored null and a missing key both give a null string in the Bundle, so the receiving
      // screen cannot tell them apart.
      if (arguments.containsKey("destination")) {
        String destination = (String) arguments.get("destination");
        __result.putString("destination", destination);
      } else {
        __result.putString("destination", null);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getDestination() {
      return (String) arguments.get("destination");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionMyAccountFragmentToMyItemsFragmentNoTransition that = (ActionMyAccountFragmentToMyItemsFragmentNoTransition) object;
      // setDestination(null) and a fresh request both return null from getDestination, but only
      // the first holds the key. This check therefore keeps them unequal.
      if (arguments.containsKey("destination") != that.arguments.containsKey("destination")) {
        return false;
      }
      if (getDestination() != null ? !getDestination().equals(that.getDestination()) : that.getDestination() != null) {
        return false;
      }
      // After the class check this always matches, because the action id is a constant per class.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Equal requests hash alike. For example, with no destination the result is 31 * 1 + 0 = 31,
      // then 961 + actionId.
      result = 31 * result + (getDestination() != null ? getDestination().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionMyAccountFragmentToMyItemsFragmentNoTransition(actionId=" + getActionId() + "){"
          + "destination=" + getDestination()
          + "}";
    }

    @Override
    public int getActionId() {
      // This id is the only thing that separates this class from
      // ActionMyAccountFragmentToMyItemsFragment. The two are never equal anyway, because equals
      // compares classes.
      return R.id.action_myAccountFragment_to_myItemsFragment_no_transition;
    }
  }

  public static class ActionMyAccountFragmentToMyItemsFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionMyAccountFragmentToMyItemsFragment() {
    }

    @NonNull
    public ActionMyAccountFragmentToMyItemsFragment setDestination(@Nullable String destination) {
      // Storing null still adds the key, which changes the result of equals but not the Bundle.
      this.arguments.put("destination", destination);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Both branches yield a null string when no destination is known, so the Bundle always
      // contains the "destination" key.
      if (arguments.containsKey("destination")) {
        String destination = (String) arguments.get("destination");
        __result.putString("destination", destination);
      } else {
        __result.putString("destination", null);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getDestination() {
      return (String) arguments.get("destination");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionMyAccountFragmentToMyItemsFragment that = (ActionMyAccountFragmentToMyItemsFragment) object;
      if (arguments.containsKey("destination") != that.arguments.containsKey("destination")) {
        return false;
      }
      if (getDestination() != null ? !getDestination().equals(that.getDestination()) : that.getDestination() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getDestination() != null ? getDestination().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // An unset destination prints as null, the same as one explicitly set to null.
      return "ActionMyAccountFragmentToMyItemsFragment(actionId=" + getActionId() + "){"
          + "destination=" + getDestination()
          + "}";
    }

    @Override
    public int getActionId() {
      // Only this constant tells navigation which action to run. The arguments are built the same
      // way as in the no-transition class.
      return R.id.action_myAccountFragment_to_myItemsFragment;
    }
  }
}
