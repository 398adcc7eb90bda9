/*
 * Offers two actions that leave the items pager: one opens item details with an int "itemId", the
 * other opens item-to-review details with an int "itemToReviewId". Each static factory passes the
 * id to a private constructor that stores it, so getArguments always writes the id. The keys are
 * the ones that MyItemDeatilsFragmentArgs and MyItemToReviewDetailsFragmentArgs read in
 * fromBundle. Setters let a caller replace the id before navigating. Equality and hashing cover
 * the id plus the fixed action id from R.id.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

import java.util.HashMap;

public class MyItemsPagerFragmentDirections {
  /**
   * Private, so the class serves only as a namespace for the two factories.
   */
  private MyItemsPagerFragmentDirections() {
  }

  @NonNull
  public static ActionMyItemsFragmentToMyItemDeatilsFragment actionMyItemsFragmentToMyItemDeatilsFragment(
      int itemId) {
    // The id is a required argument from the start; the receiving fromBundle throws if "itemId" is
    // missing, and this path always supplies it.
    return new ActionMyItemsFragmentToMyItemDeatilsFragment(itemId);
  }

  @NonNull
  public static ActionMyItemsFragmentToMyItemToReviewDetailsFragment actionMyItemsFragmentToMyItemToReviewDetailsFragment(
      int itemToReviewId) {
    return new ActionMyItemsFragmentToMyItemToReviewDetailsFragment(itemToReviewId);
  }

  public static class ActionMyItemsFragmentToMyItemDeatilsFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionMyItemsFragmentToMyItemDeatilsFragment(
        int itemId) {
      // Stored boxed in the map; getItemId unboxes it, which works because this constructor always
      // runs first.
      this.arguments.put("itemId", itemId);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionMyItemsFragmentToMyItemDeatilsFragment setItemId(int itemId) {
      // Replaces the id in place and returns this for chaining; the action id stays fixed.
      this.arguments.put("itemId", itemId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Always true here, so the bundle always carries the id; the key text must stay the same as
      // the one the destination's argument class reads.
      if (arguments.containsKey("itemId")) {
        int itemId = (int) arguments.get("itemId");
        __result.putInt("itemId", itemId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // Action id from the navigation resources; NavController uses it to find the destination
      // that receives the bundle.
      return R.id.action_myItemsFragment_to_myItemDeatilsFragment;
    }

    @SuppressWarnings("unchecked")
    public int getItemId() {
      return (int) arguments.get("itemId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionMyItemsFragmentToMyItemDeatilsFragment that = (ActionMyItemsFragmentToMyItemDeatilsFragment) object;
      if (arguments.containsKey("itemId") != that.arguments.containsKey("itemId")) {
        return false;
      }
      // Ids are compared by value before the action id; actions of different classes were already
      // separated by the getClass check.
      if (getItemId() != that.getItemId()) {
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
      // For itemId 3 the hash is 31*(31*1+3)+actionId = 1054+actionId.
      result = 31 * result + getItemId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionMyItemsFragmentToMyItemDeatilsFragment(actionId=" + getActionId() + "){"
          + "itemId=" + getItemId()
          + "}";
    }
  }

  public static class ActionMyItemsFragmentToMyItemToReviewDetailsFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionMyItemsFragmentToMyItemToReviewDetailsFragment(
        int itemToReviewId) {
      // Same pattern as the item-details action, with the key "itemToReviewId" that
      // MyItemToReviewDetailsFragmentArgs expects.
      this.arguments.put("itemToReviewId", itemToReviewId);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionMyItemsFragmentToMyItemToReviewDetailsFragment setItemToReviewId(
        int itemToReviewId) {
      this.arguments.put("itemToReviewId", itemToReviewId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("itemToReviewId")) {
        // Writes the id under the key that the destination's fromBundle requires; renaming it on
        // only one side makes that fromBundle throw IllegalArgumentException.
        int itemToReviewId = (int) arguments.get("itemToReviewId");
        __result.putInt("itemToReviewId", itemToReviewId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_myItemsFragment_to_myItemToReviewDetailsFragment;
    }

    @SuppressWarnings("unchecked")
    public int getItemToReviewId() {
      return (int) arguments.get("itemToReviewId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionMyItemsFragmentToMyItemToReviewDetailsFragment that = (ActionMyItemsFragmentToMyItemToReviewDetailsFragment) object;
      if (arguments.containsKey("itemToReviewId") != that.arguments.containsKey("itemToReviewId")) {
        return false;
      }
      if (getItemToReviewId() != that.getItemToReviewId()) {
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
      // Folds the id and then the action id with multiplier 31, as in the item-details action.
      result = 31 * result + getItemToReviewId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionMyItemsFragmentToMyItemToReviewDetailsFragment(actionId=" + getActionId() + "){"
          + "itemToReviewId=" + getItemToReviewId()
          + "}";
    }
  }
}
