/*
 * Holds the optional String "destination" passed to the items pager screen and converts it to and
 * from a Bundle. Unlike the required-id argument classes, fromBundle never throws: a missing key
 * is recorded as null. toBundle always writes the key, whether its value is null or not. Builder
 * can start empty or from an existing instance, and setDestination fills the value.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class MyItemsPagerFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private MyItemsPagerFragmentArgs() {
  }

  private MyItemsPagerFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static MyItemsPagerFragmentArgs fromBundle(Bundle bundle) {
    MyItemsPagerFragmentArgs __result = new MyItemsPagerFragmentArgs();
    bundle.setClassLoader(MyItemsPagerFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("destination")) {
      String destination;
      destination = bundle.getString("destination");
      __result.arguments.put("destination", destination);
    } else {
      // A missing key stores an explicit null, so the map still contains "destination" and equals
      // treats this like a bundle that held null.
      __result.arguments.put("destination", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public String getDestination() {
    // Returns null when the value was absent or null; an instance built from an empty Builder also
    // returns null, because its map lacks the key.
    return (String) arguments.get("destination");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("destination")) {
      String destination = (String) arguments.get("destination");
      __result.putString("destination", destination);
    } else {
      // Writes the key even when it was never set, so fromBundle(toBundle()) always finds it and
      // records null.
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
    MyItemsPagerFragmentArgs that = (MyItemsPagerFragmentArgs) object;
    // Presence is compared before value, so an instance built from an empty Builder differs from
    // one read from a bundle without the key, although both return null from getDestination.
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
    // A null destination adds 0, giving 31; otherwise the result is 31 plus the string's hash.
    result = 31 * result + (getDestination() != null ? getDestination().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "MyItemsPagerFragmentArgs{"
        + "destination=" + getDestination()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(MyItemsPagerFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    /**
     * Starts with no "destination" entry at all; build then yields an instance whose getter
     * returns null.
     */
    public Builder() {
    }

    @SuppressWarnings("unchecked")
    public MyItemsPagerFragmentArgs build() {
      MyItemsPagerFragmentArgs __result = new MyItemsPagerFragmentArgs(arguments);
      return __result;
    }

    @NonNull
    public Builder setDestination(String destination) {
      this.arguments.put("destination", destination);
      return this;
    }

    @SuppressWarnings("unchecked")
    public String getDestination() {
      return (String) arguments.get("destination");
    }
  }
}
