/*
 * Holds the three arguments the chat screen receives and converts them to and from a Bundle.
 * fromBundle reads a Bundle produced by navigation. It fills the text "null" for a missing string
 * and -1 for a missing conversation id, so every instance it returns holds all three keys. Builder
 * offers a second way to create an instance, starting empty or from an existing instance. toBundle
 * writes the map back with the same defaults, so a fromBundle then toBundle round trip keeps the
 * values.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class ChatFragmentArgs implements NavArgs {
  /**
   * Maps each argument name to its value; the constructors are private, so this is filled only by
   * fromBundle or by copying a Builder's map.
   */
  private final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  private ChatFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private ChatFragmentArgs(HashMap argumentsMap) {
    // Copies the map, so later changes to the Builder do not alter an already built instance.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static ChatFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ChatFragmentArgs __result = new ChatFragmentArgs();
    // Done before the first read, so any unparcelling of the Bundle uses the app's class loader.
    bundle.setClassLoader(ChatFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("otherPartecipantJSON")) {
      String otherPartecipantJSON;
      // A key stored with a null value yields null here, and that null is kept; only a missing key
      // triggers the "null" text default.
      otherPartecipantJSON = bundle.getString("otherPartecipantJSON");
      __result.arguments.put("otherPartecipantJSON", otherPartecipantJSON);
    }
    else {
      __result.arguments.put("otherPartecipantJSON", "null");
    }
    if (bundle.containsKey("itemJSON")) {
      String itemJSON;
      itemJSON = bundle.getString("itemJSON");
      __result.arguments.put("itemJSON", itemJSON);
    }
    else {
      __result.arguments.put("itemJSON", "null");
    }
    if (bundle.containsKey("conversationId")) {
      int conversationId;
      conversationId = bundle.getInt("conversationId");
      __result.arguments.put("conversationId", conversationId);
    }
    else {
      // -1 stands for no conversation id, the same default ChatConversationsFragmentDirections
      // writes.
      __result.arguments.put("conversationId", -1);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getOtherPartecipantJSON() {
    return (String) arguments.get("otherPartecipantJSON");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getItemJSON() {
    return (String) arguments.get("itemJSON");
  }

  @SuppressWarnings("unchecked")
  public int getConversationId() {
    // Unboxes the stored Integer; an instance from fromBundle always has this key.
    return (int) arguments.get("conversationId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("otherPartecipantJSON")) {
      String otherPartecipantJSON = (String) arguments.get("otherPartecipantJSON");
      __result.putString("otherPartecipantJSON", otherPartecipantJSON);
    }
    else {
      __result.putString("otherPartecipantJSON", "null");
    }
    if (arguments.containsKey("itemJSON")) {
      String itemJSON = (String) arguments.get("itemJSON");
      __result.putString("itemJSON", itemJSON);
    }
    else {
      __result.putString("itemJSON", "null");
    }
    if (arguments.containsKey("conversationId")) {
      int conversationId = (int) arguments.get("conversationId");
      __result.putInt("conversationId", conversationId);
    }
    else {
      __result.putInt("conversationId", -1);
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
    ChatFragmentArgs that = (ChatFragmentArgs) object;
    // Key presence is compared before values, so an instance missing a key differs from one
    // holding null for it.
    if (arguments.containsKey("otherPartecipantJSON") != that.arguments.containsKey("otherPartecipantJSON")) {
      return false;
    }
    if (getOtherPartecipantJSON() != null ? !getOtherPartecipantJSON().equals(that.getOtherPartecipantJSON()) : that.getOtherPartecipantJSON() != null) {
      return false;
    }
    if (arguments.containsKey("itemJSON") != that.arguments.containsKey("itemJSON")) {
      return false;
    }
    if (getItemJSON() != null ? !getItemJSON().equals(that.getItemJSON()) : that.getItemJSON() != null) {
      return false;
    }
    if (arguments.containsKey("conversationId") != that.arguments.containsKey("conversationId")) {
      return false;
    }
    if (getConversationId() != that.getConversationId()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getOtherPartecipantJSON() != null ? getOtherPartecipantJSON().hashCode() : 0);
    result = 31 * result + (getItemJSON() != null ? getItemJSON().hashCode() : 0);
    // The conversation id is added in directly, e.g. id 4 contributes 4 after the two string
    // hashes have been folded in with 31.
    result = 31 * result + getConversationId();
    return result;
  }

  @Override
  public String toString() {
    return "ChatFragmentArgs{"
        + "otherPartecipantJSON=" + getOtherPartecipantJSON()
        + ", itemJSON=" + getItemJSON()
        + ", conversationId=" + getConversationId()
        + "}";
  }

  /**
   * A mutable staging area whose setters overwrite entries; build copies the map into a new
   * instance, so one Builder can produce several independent instances.
   */
  public static class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(ChatFragmentArgs original) {
      // Copies the entries, so setters on this Builder leave the original instance unchanged.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder() {
    }

    @NonNull
    public ChatFragmentArgs build() {
      ChatFragmentArgs result = new ChatFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setOtherPartecipantJSON(@NonNull String otherPartecipantJSON) {
      this.arguments.put("otherPartecipantJSON", otherPartecipantJSON);
      return this;
    }

    @NonNull
    public Builder setItemJSON(@NonNull String itemJSON) {
      this.arguments.put("itemJSON", itemJSON);
      return this;
    }

    @NonNull
    public Builder setConversationId(int conversationId) {
      this.arguments.put("conversationId", conversationId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getOtherPartecipantJSON() {
      return (String) arguments.get("otherPartecipantJSON");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getItemJSON() {
      return (String) arguments.get("itemJSON");
    }

    @SuppressWarnings("unchecked")
    public int getConversationId() {
      return (int) arguments.get("conversationId");
    }
  }
}
