/*
 * Converts the single required int argument "itemId" for the item-details screen between a Bundle
 * and a typed NavArgs object. fromBundle reads the id and throws if it is absent, and toBundle
 * writes it back under the same key. Builder either starts from an id or copies an existing
 * instance, then hands its map to the private constructor. Every creation path therefore leaves
 * "itemId" in the map.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class MyItemDeatilsFragmentArgs implements NavArgs {
  /**
   * Raw map from argument key to boxed value; the literal "itemId" used here must match the one in
   * fromBundle, toBundle and Builder.
   */
  private final HashMap arguments = new HashMap();

  private MyItemDeatilsFragmentArgs() {
  }

  private MyItemDeatilsFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static MyItemDeatilsFragmentArgs fromBundle(Bundle bundle) {
    MyItemDeatilsFragmentArgs __result = new MyItemDeatilsFragmentArgs();
    // Gives the bundle this class's loader before any value is read from it.
    bundle.setClassLoader(MyItemDeatilsFragmentArgs.class.getClassLoader());
    // The argument has no default, so a bundle without "itemId" fails with
    // IllegalArgumentException instead of producing a half-filled object.
    if (bundle.containsKey("itemId")) {
      int itemId;
      itemId = bundle.getInt("itemId");
      __result.arguments.put("itemId", itemId);
    } else {
      throw new IllegalArgumentException("Required argument \"itemId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getItemId() {
    // Unboxes the stored Integer; every creation path stores the key, so the value is never null
    // here.
    return (int) arguments.get("itemId");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("itemId")) {
      int itemId = (int) arguments.get("itemId");
      __result.putInt("itemId", itemId);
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
    MyItemDeatilsFragmentArgs that = (MyItemDeatilsFragmentArgs) object;
    // Both instances always hold the key, so this presence check and the value check below
    // together come down to comparing the two ids.
    if (arguments.containsKey("itemId") != that.arguments.containsKey("itemId")) {
      return false;
    }
    if (getItemId() != that.getItemId()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Starts at 1 and folds in the id with multiplier 31, so equal ids hash alike; for itemId 5
    // the result is 31*1+5 = 36.
    result = 31 * result + getItemId();
    return result;
  }

  @Override
  public String toString() {
    return "MyItemDeatilsFragmentArgs{"
        + "itemId=" + getItemId()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the original's entries, so later setItemId calls change only this builder, not the
     * original.
     */
    public Builder(MyItemDeatilsFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(int itemId) {
      this.arguments.put("itemId", itemId);
    }

    @SuppressWarnings("unchecked")
    public MyItemDeatilsFragmentArgs build() {
      // The private constructor copies the map with putAll, so an instance already built is
      // unaffected by later setter calls on this builder.
      MyItemDeatilsFragmentArgs __result = new MyItemDeatilsFragmentArgs(arguments);
      return __result;
    }

    @NonNull
    public Builder setItemId(int itemId) {
      this.arguments.put("itemId", itemId);
      return this;
    }

    @SuppressWarnings("unchecked")
    public int getItemId() {
      return (int) arguments.get("itemId");
    }
  }
}
