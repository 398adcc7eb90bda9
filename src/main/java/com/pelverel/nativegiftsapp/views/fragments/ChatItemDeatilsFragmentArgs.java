/*
 * Carries the single required item id into the item details screen and converts it to and from a
 * Bundle. fromBundle rejects a Bundle without itemId. The Builder can only be created with an id
 * or from an existing instance, so every instance holds the key. toBundle writes the id back with
 * no default.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class ChatItemDeatilsFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  private ChatItemDeatilsFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private ChatItemDeatilsFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static ChatItemDeatilsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ChatItemDeatilsFragmentArgs __result = new ChatItemDeatilsFragmentArgs();
    bundle.setClassLoader(ChatItemDeatilsFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("itemId")) {
      int itemId;
      itemId = bundle.getInt("itemId");
      __result.arguments.put("itemId", itemId);
    }
    else {
      // There is no fallback for itemId, so a Bundle missing the key makes fromBundle throw
      // instead of returning an instance.
      throw new IllegalArgumentException("Required argument \"itemId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getItemId() {
    return (int) arguments.get("itemId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The key is present on every instance, so this branch always runs.
    if (arguments.containsKey("itemId")) {
      int itemId = (int) arguments.get("itemId");
      __result.putInt("itemId", itemId);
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
    ChatItemDeatilsFragmentArgs that = (ChatItemDeatilsFragmentArgs) object;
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
    result = 31 * result + getItemId();
    return result;
  }

  @Override
  public String toString() {
    return "ChatItemDeatilsFragmentArgs{"
        + "itemId=" + getItemId()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(ChatItemDeatilsFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(int itemId) {
      this.arguments.put("itemId", itemId);
    }

    @NonNull
    public ChatItemDeatilsFragmentArgs build() {
      // The new instance gets its own copy of the map, so later setItemId calls on this Builder do
      // not change it.
      ChatItemDeatilsFragmentArgs result = new ChatItemDeatilsFragmentArgs(arguments);
      return result;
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
