/*
 * Builds navigation requests that leave the saved-items screen for either the chat screen or the
 * item screen, packing optional arguments into a Bundle. A caller gets a fresh action from one of
 * the two static factories, chains setters that store values in that action's private map, then
 * hands the action to navigation, which reads getActionId and getArguments. Each action has its
 * own map, so actions never share state. getArguments fills a default for any key that was never
 * set, while the getters report only what was set, except the conversation id, which reads as -1
 * in both.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

import java.util.HashMap;

/**
 * Has only static factories; the private constructor keeps the class from being instantiated.
 */
public class SavedItemsFragmentDirections {
  private SavedItemsFragmentDirections() {
  }

  @NonNull
  public static ActionSavedItemsFragmentToChatFragment actionSavedItemsFragmentToChatFragment(
      ) {
    return new ActionSavedItemsFragmentToChatFragment();
  }

  @NonNull
  public static ActionSavedItemsFragmentToItemFragment actionSavedItemsFragmentToItemFragment() {
    return new ActionSavedItemsFragmentToItemFragment();
  }

  /**
   * Carries up to three optional arguments for the chat destination; each setter returns this so
   * calls can be chained, and calling a setter again for the same key replaces the earlier value.
   */
  public static class ActionSavedItemsFragmentToChatFragment implements NavDirections {
    /**
     * Maps argument key to value; a key is present only after its setter ran, even when the value
     * passed was null, and getArguments and equals both depend on that presence test.
     */
    private final HashMap arguments = new HashMap();

    private ActionSavedItemsFragmentToChatFragment() {
    }

    @NonNull
    public ActionSavedItemsFragmentToChatFragment setOtherPartecipantJSON(
        @Nullable String otherPartecipantJSON) {
      this.arguments.put("otherPartecipantJSON", otherPartecipantJSON);
      return this;
    }

    @NonNull
    public ActionSavedItemsFragmentToChatFragment setItemJSON(@Nullable String itemJSON) {
      this.arguments.put("itemJSON", itemJSON);
      return this;
    }

    @NonNull
    public ActionSavedItemsFragmentToChatFragment setConversationId(int conversationId) {
      this.arguments.put("conversationId", conversationId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // Every key is always written to the Bundle: a set value as it is, an unset JSON key as the
      // four-letter text "null" rather than a null reference, and an unset conversationId as -1.
      // For example, after only setConversationId(7) the Bundle holds "null", "null" and 7.
      Bundle __result = new Bundle();
      if (arguments.containsKey("otherPartecipantJSON")) {
        String otherPartecipantJSON = (String) arguments.get("otherPartecipantJSON");
        __result.putString("otherPartecipantJSON", otherPartecipantJSON);
      } else {
        __result.putString("otherPartecipantJSON", "null");
      }
      if (arguments.containsKey("itemJSON")) {
        String itemJSON = (String) arguments.get("itemJSON");
        __result.putString("itemJSON", itemJSON);
      } else {
        __result.putString("itemJSON", "null");
      }
      if (arguments.containsKey("conversationId")) {
        // The cast unboxes the Integer that setConversationId stored.
        int conversationId = (int) arguments.get("conversationId");
        __result.putInt("conversationId", conversationId);
      } else {
        __result.putInt("conversationId", -1);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getOtherPartecipantJSON() {
      // Returns null both when the key is unset and when it was set to null; unlike getArguments,
      // it does not substitute the text "null".
      return (String) arguments.get("otherPartecipantJSON");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getItemJSON() {
      return (String) arguments.get("itemJSON");
    }

    @SuppressWarnings("unchecked")
    public int getConversationId() {
      // An unset conversationId reads as -1, as getArguments writes it
      return arguments.containsKey("conversationId") ? (int) arguments.get("conversationId") : -1;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSavedItemsFragmentToChatFragment that = (ActionSavedItemsFragmentToChatFragment) object;
      // Presence is compared before value, so an action whose JSON was explicitly set to null is
      // unequal to one never set, even though both getters return null.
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
      // An unset id and an id explicitly set to -1 are unequal here, although getConversationId
      // returns -1 for both.
      if (arguments.containsKey("conversationId") != that.arguments.containsKey("conversationId")) {
        return false;
      }
      if (getConversationId() != that.getConversationId()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Hashes the same values equals compares, with the multiplier 31, but not key presence, so
      // equal actions always hash alike; an unset conversationId contributes -1.
      int result = 1;
      result = 31 * result + (getOtherPartecipantJSON() != null ? getOtherPartecipantJSON().hashCode() : 0);
      result = 31 * result + (getItemJSON() != null ? getItemJSON().hashCode() : 0);
      result = 31 * result + getConversationId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSavedItemsFragmentToChatFragment(actionId=" + getActionId() + "){"
          + "otherPartecipantJSON=" + getOtherPartecipantJSON()
          + ", itemJSON=" + getItemJSON()
          + ", conversationId=" + getConversationId()
          + "}";
    }

    @Override
    public int getActionId() {
      // Navigation looks up this resource id as the saved-items-to-chat action in the navigation
      // graph.
      return R.id.action_savedItemsFragment_to_chatFragment;
    }
  }

  /**
   * Follows the same pattern as the chat action but carries only the item JSON argument.
   */
  public static class ActionSavedItemsFragmentToItemFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionSavedItemsFragmentToItemFragment() {
    }

    @NonNull
    public ActionSavedItemsFragmentToItemFragment setItemJSON(@Nullable String itemJSON) {
      this.arguments.put("itemJSON", itemJSON);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("itemJSON")) {
        String itemJSON = (String) arguments.get("itemJSON");
        __result.putString("itemJSON", itemJSON);
      } else {
        // An unset item JSON reaches the item screen as the text "null".
        __result.putString("itemJSON", "null");
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getItemJSON() {
      return (String) arguments.get("itemJSON");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSavedItemsFragmentToItemFragment that = (ActionSavedItemsFragmentToItemFragment) object;
      // As in the chat action, an explicitly set null and an unset key are unequal.
      if (arguments.containsKey("itemJSON") != that.arguments.containsKey("itemJSON")) {
        return false;
      }
      if (getItemJSON() != null ? !getItemJSON().equals(that.getItemJSON()) : that.getItemJSON() != null) {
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
      result = 31 * result + (getItemJSON() != null ? getItemJSON().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSavedItemsFragmentToItemFragment(actionId=" + getActionId() + "){"
          + "itemJSON=" + getItemJSON()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_savedItemsFragment_to_itemFragment;
    }
  }
}
