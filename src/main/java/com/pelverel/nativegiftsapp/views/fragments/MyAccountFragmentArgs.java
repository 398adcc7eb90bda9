/*
 * Holds the optional "destination" string that the account screen receives. fromBundle reads it
 * from an incoming Bundle and toBundle writes it back. The nested Builder copies or assembles the
 * same map to create new instances. Unlike the item arguments, a missing destination is kept as a
 * real null rather than as text.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class MyAccountFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private MyAccountFragmentArgs() {
  }

  /**
   * Copies the Builder's map, so setter calls made after build do not reach this instance.
   */
  private MyAccountFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static MyAccountFragmentArgs fromBundle(@NonNull Bundle bundle) {
    MyAccountFragmentArgs __result = new MyAccountFragmentArgs();
    bundle.setClassLoader(MyAccountFragmentArgs.class.getClassLoader());
    // The key is stored whether or not the Bundle has it; when it is absent the value stored is
    // null. Every instance from fromBundle therefore contains the key.
    if (bundle.containsKey("destination")) {
      String destination;
      destination = bundle.getString("destination");
      __result.arguments.put("destination", destination);
    } else {
      __result.arguments.put("destination", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getDestination() {
    return (String) arguments.get("destination");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    // Both branches write a null string when no value is known, so the receiver's getString
    // returns null in either case.
    Bundle __result = new Bundle();
    if (arguments.containsKey("destination")) {
      String destination = (String) arguments.get("destination");
      __result.putString("destination", destination);
    } else {
      __result.putString("destination", null);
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
    MyAccountFragmentArgs that = (MyAccountFragmentArgs) object;
    // An instance from fromBundle of an empty Bundle holds the key with a null value. A Builder
    // result with no setDestination call lacks the key. Both getters return null, yet this check
    // makes them unequal.
    if (arguments.containsKey("destination") != that.arguments.containsKey("destination")) {
      return false;
    }
    if (getDestination() != null ? !getDestination().equals(that.getDestination()) : that.getDestination() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getDestination() != null ? getDestination().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "MyAccountFragmentArgs{"
        + "destination=" + getDestination()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(MyAccountFragmentArgs original) {
      // Copies the original's entries, including a stored null, so the key presence seen by equals
      // carries over.
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    @NonNull
    public MyAccountFragmentArgs build() {
      MyAccountFragmentArgs result = new MyAccountFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setDestination(@Nullable String destination) {
      // Storing null still adds the key, which makes equals treat this value differently from
      // never calling the setter.
      arguments.put("destination", destination);
      return this;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getDestination() {
      return (String) arguments.get("destination");
    }
  }
}
