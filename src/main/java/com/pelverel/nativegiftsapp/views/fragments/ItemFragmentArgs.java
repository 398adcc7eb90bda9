/*
 * Reads and rebuilds the single string argument that the item screen receives. fromBundle parses
 * an incoming Bundle into an instance and toBundle writes it back. The nested Builder copies or
 * assembles the same argument map to produce new instances. Both the reading path and the writing
 * path replace a missing "itemJSON" with the text "null".
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class ItemFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private ItemFragmentArgs() {
  }

  /**
   * Copies the map, so later setter calls on the Builder that produced it cannot change an
   * instance that has already been built.
   */
  private ItemFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static ItemFragmentArgs fromBundle(@NonNull Bundle bundle) {
    // The key is always stored here. When the Bundle lacks "itemJSON", the text "null" is stored,
    // so an instance read from a Bundle and written back keeps that key.
    ItemFragmentArgs __result = new ItemFragmentArgs();
    // Setting the class loader before any read lets parcelled values in the Bundle resolve against
    // this app's classes.
    bundle.setClassLoader(ItemFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("itemJSON")) {
      String itemJSON;
      itemJSON = bundle.getString("itemJSON");
      __result.arguments.put("itemJSON", itemJSON);
    } else {
      __result.arguments.put("itemJSON", "null");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getItemJSON() {
    // Returns null only for a Builder-made instance whose setItemJSON was never called. An
    // instance from fromBundle holds at least the text "null".
    return (String) arguments.get("itemJSON");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("itemJSON")) {
      String itemJSON = (String) arguments.get("itemJSON");
      __result.putString("itemJSON", itemJSON);
    } else {
      __result.putString("itemJSON", "null");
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
    ItemFragmentArgs that = (ItemFragmentArgs) object;
    // An instance made by fromBundle always holds the key, while an empty Builder's result does
    // not. Such a pair is unequal even when the value comparison below would pass.
    if (arguments.containsKey("itemJSON") != that.arguments.containsKey("itemJSON")) {
      return false;
    }
    if (getItemJSON() != null ? !getItemJSON().equals(that.getItemJSON()) : that.getItemJSON() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getItemJSON() != null ? getItemJSON().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ItemFragmentArgs{"
        + "itemJSON=" + getItemJSON()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(ItemFragmentArgs original) {
      // Starts from a copy of the original's map, so setting values here leaves the original
      // unchanged.
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    @NonNull
    public ItemFragmentArgs build() {
      ItemFragmentArgs result = new ItemFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setItemJSON(@NonNull String itemJSON) {
      arguments.put("itemJSON", itemJSON);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getItemJSON() {
      return (String) arguments.get("itemJSON");
    }
  }
}
