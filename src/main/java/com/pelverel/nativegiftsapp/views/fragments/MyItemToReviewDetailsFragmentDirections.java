/*
 * Provides the one navigation action from the item-to-review details screen to its edit screen,
 * carrying a required non-null String "itemToReview". The static factory passes the string to a
 * private constructor that rejects null, and setItemToReview applies the same check. getArguments
 * copies the value into a Bundle keyed "itemToReview", which goes with the fixed action id.
 * Equality and hashing cover the string and the action id.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

import java.util.HashMap;

public class MyItemToReviewDetailsFragmentDirections {
  private MyItemToReviewDetailsFragmentDirections() {
  }

  @NonNull
  public static ActionMyItemToReviewDetailsFragmentToEditItemToReviewFragment actionMyItemToReviewDetailsFragmentToEditItemToReviewFragment(
      @NonNull String itemToReview) {
    return new ActionMyItemToReviewDetailsFragmentToEditItemToReviewFragment(itemToReview);
  }

  public static class ActionMyItemToReviewDetailsFragmentToEditItemToReviewFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionMyItemToReviewDetailsFragmentToEditItemToReviewFragment(
        @NonNull String itemToReview) {
      // @NonNull is only an annotation; this runtime check keeps null out of the map by throwing
      // IllegalArgumentException.
      if (itemToReview == null) {
        throw new IllegalArgumentException("Argument \"itemToReview\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("itemToReview", itemToReview);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionMyItemToReviewDetailsFragmentToEditItemToReviewFragment setItemToReview(
        @NonNull String itemToReview) {
      // Repeats the constructor's check, so a setter call cannot put null in after construction.
      if (itemToReview == null) {
        throw new IllegalArgumentException("Argument \"itemToReview\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("itemToReview", itemToReview);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Both the constructor and the setter store the key, so the bundle always receives the
      // string.
      if (arguments.containsKey("itemToReview")) {
        String itemToReview = (String) arguments.get("itemToReview");
        __result.putString("itemToReview", itemToReview);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_myItemToReviewDetailsFragment_to_editItemToReviewFragment;
    }

    @SuppressWarnings("unchecked")
    public String getItemToReview() {
      // Both write paths reject null, so an instance made through the factory returns a non-null
      // string.
      return (String) arguments.get("itemToReview");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionMyItemToReviewDetailsFragmentToEditItemToReviewFragment that = (ActionMyItemToReviewDetailsFragmentToEditItemToReviewFragment) object;
      if (arguments.containsKey("itemToReview") != that.arguments.containsKey("itemToReview")) {
        return false;
      }
      if (getItemToReview() != null ? !getItemToReview().equals(that.getItemToReview()) : that.getItemToReview() != null) {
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
      // For a string whose hash is h, the result is 31*(31+h)+actionId, with normal int overflow
      // wrap-around.
      result = 31 * result + (getItemToReview() != null ? getItemToReview().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionMyItemToReviewDetailsFragmentToEditItemToReviewFragment(actionId=" + getActionId() + "){"
          + "itemToReview=" + getItemToReview()
          + "}";
    }
  }
}
