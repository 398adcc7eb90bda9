/*
 * Carries one optional string argument, item, into the edit screen and converts it to and from a
 * Bundle. When the Bundle lacks the key, fromBundle stores the text "null". As a result, getItem
 * on an instance from fromBundle returns a non-null string unless the Bundle held a null value.
 * The Builder starts empty or copies an instance, and toBundle writes the same default for a
 * missing key.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class EditItemFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  private EditItemFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private EditItemFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static EditItemFragmentArgs fromBundle(@NonNull Bundle bundle) {
    EditItemFragmentArgs __result = new EditItemFragmentArgs();
    bundle.setClassLoader(EditItemFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("item")) {
      String item;
      // A key present with a null value yields null here and is stored as it is; only a missing
      // key gets the default.
      item = bundle.getString("item");
      __result.arguments.put("item", item);
    }
    else {
      __result.arguments.put("item", "null");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getItem() {
    return (String) arguments.get("item");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("item")) {
      String item = (String) arguments.get("item");
      __result.putString("item", item);
    }
    else {
      // Reached only for a Builder-made instance that never called setItem; the Bundle then
      // carries the text "null".
      __result.putString("item", "null");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    EditItemFragmentArgs that = (EditItemFragmentArgs) object;
    // A missing key and a stored null both read as null from getItem, so this presence check is
    // what tells them apart.
    if (arguments.containsKey("item") != that.arguments.containsKey("item")) {
      return false;
    }
    if (getItem() != null ? !getItem().equals(that.getItem()) : that.getItem() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getItem() != null ? getItem().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "EditItemFragmentArgs{"
        + "item=" + getItem()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(EditItemFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder() {
    }

    @NonNull
    public EditItemFragmentArgs build() {
      // The new instance gets its own copy of the map, so the Builder can keep being changed
      // afterwards.
      EditItemFragmentArgs result = new EditItemFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setItem(@NonNull String item) {
      this.arguments.put("item", item);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getItem() {
      return (String) arguments.get("item");
    }
  }
}
