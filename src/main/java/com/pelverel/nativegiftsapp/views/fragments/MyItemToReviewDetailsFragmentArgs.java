/*
 * Converts the required int argument "itemToReviewId" for the item-to-review details screen
 * between a Bundle and a NavArgs object. fromBundle rejects a bundle that lacks the key, and
 * toBundle writes the id back under the same key. Builder either starts from an id or copies an
 * existing instance. Each instance therefore holds the key, so the int getters unbox without
 * meeting null.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class MyItemToReviewDetailsFragmentArgs implements NavArgs {
  /**
   * Key-to-value store that fromBundle, toBundle and Builder all reach through the same literal
   * key.
   */
  private final HashMap arguments = new HashMap();

  private MyItemToReviewDetailsFragmentArgs() {
  }

  /**
   * Used only by Builder.build; putAll copies the entries, so the builder can keep changing its
   * own map afterwards.
   */
  private MyItemToReviewDetailsFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static MyItemToReviewDetailsFragmentArgs fromBundle(Bundle bundle) {
    MyItemToReviewDetailsFragmentArgs __result = new MyItemToReviewDetailsFragmentArgs();
    // The bundle is given this class's loader before the key is looked up.
    bundle.setClassLoader(MyItemToReviewDetailsFragmentArgs.class.getClassLoader());
    // The id has no default, so its absence is an error: a bundle without "itemToReviewId" throws
    // IllegalArgumentException and nothing is returned.
    if (bundle.containsKey("itemToReviewId")) {
      int itemToReviewId;
      itemToReviewId = bundle.getInt("itemToReviewId");
      __result.arguments.put("itemToReviewId", itemToReviewId);
    } else {
      throw new IllegalArgumentException("Required argument \"itemToReviewId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getItemToReviewId() {
    return (int) arguments.get("itemToReviewId");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Always true for instances made here, so the returned bundle always holds the id, and
    // fromBundle(toBundle()) yields an equal object.
    if (arguments.containsKey("itemToReviewId")) {
      int itemToReviewId = (int) arguments.get("itemToReviewId");
      __result.putInt("itemToReviewId", itemToReviewId);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    MyItemToReviewDetailsFragmentArgs that = (MyItemToReviewDetailsFragmentArgs) object;
    if (arguments.containsKey("itemToReviewId") != that.arguments.containsKey("itemToReviewId")) {
      return false;
    }
    // Ids are compared as int values; since both sides hold the key, this is the check that
    // decides.
    if (getItemToReviewId() != that.getItemToReviewId()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // For itemToReviewId 7 this gives 31*1+7 = 38; equal ids therefore hash alike.
    result = 31 * result + getItemToReviewId();
    return result;
  }

  @Override
  public String toString() {
    return "MyItemToReviewDetailsFragmentArgs{"
        + "itemToReviewId=" + getItemToReviewId()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the original's entries, which leaves the original unchanged when this builder's id is
     * later replaced.
     */
    public Builder(MyItemToReviewDetailsFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(int itemToReviewId) {
      this.arguments.put("itemToReviewId", itemToReviewId);
    }

    @SuppressWarnings("unchecked")
    public MyItemToReviewDetailsFragmentArgs build() {
      MyItemToReviewDetailsFragmentArgs __result = new MyItemToReviewDetailsFragmentArgs(arguments);
      return __result;
    }

    @NonNull
    public Builder setItemToReviewId(int itemToReviewId) {
      this.arguments.put("itemToReviewId", itemToReviewId);
      return this;
    }

    @SuppressWarnings("unchecked")
    public int getItemToReviewId() {
      return (int) arguments.get("itemToReviewId");
    }
  }
}
