/*
 * Builds the request that moves from the item screen to the chat screen, and it is the only action
 * this screen offers. The caller gets an instance from the static factory and chains any of the
 * three setters. It then hands the request to navigation, which reads getActionId and
 * getArguments. Missing strings become the text "null" and a missing conversation id becomes -1
 * only when the Bundle is built; the stored map keeps just what was set.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

import java.util.HashMap;

public class ItemFragmentDirections {
  private ItemFragmentDirections() {
  }

  public static ActionItemFragmentToChatFragment actionItemFragmentToChatFragment() {
    return new ActionItemFragmentToChatFragment();
  }

  public static class ActionItemFragmentToChatFragment implements NavDirections {
    /**
     * Stores only the arguments set so far, keyed by the same names the Bundle uses. Key presence
     * decides both the defaults and equality.
     */
    private final HashMap arguments = new HashMap();

    private ActionItemFragmentToChatFragment() {
    }

    @NonNull
    public ActionItemFragmentToChatFragment setOtherPartecipantJSON(
        @NonNull String otherPartecipantJSON) {
      this.arguments.put("otherPartecipantJSON", otherPartecipantJSON);
      return this;
    }

    @NonNull
    public ActionItemFragmentToChatFragment setItemJSON(@NonNull String itemJSON) {
      this.arguments.put("itemJSON", itemJSON);
      return this;
    }

    @NonNull
    public ActionItemFragmentToChatFragment setConversationId(int conversationId) {
      // Boxed to an Integer here, then unboxed by the casts in getArguments and getConversationId.
      this.arguments.put("conversationId", conversationId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Every key is handled independently. For example, a request with only setItemJSON("x")
      // yields otherPartecipantJSON = "null", itemJSON = "x" and conversationId = -1.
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
        int conversationId = (int) arguments.get("conversationId");
        __result.putInt("conversationId", conversationId);
      } else {
        __result.putInt("conversationId", -1);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getOtherPartecipantJSON() {
      // Returns a real null when this was never set, unlike the "null" text that getArguments
      // writes.
      return (String) arguments.get("otherPartecipantJSON");
    }

    @SuppressWarnings("unchecked")
    @NonNull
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
      ActionItemFragmentToChatFragment that = (ActionItemFragmentToChatFragment) object;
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
      // setConversationId(-1) and leaving the id unset both read as -1 through the getter, so this
      // presence check is the only thing separating them.
      if (arguments.containsKey("conversationId") != that.arguments.containsKey("conversationId")) {
        return false;
      }
      if (getConversationId() != that.getConversationId()) {
        return false;
      }
      // After the class check this always holds, since the action id is a fixed constant for this
      // class.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Mirrors the fields that equals compares, so equal requests produce equal hashes, and a
      // null string adds 0.
      result = 31 * result + (getOtherPartecipantJSON() != null ? getOtherPartecipantJSON().hashCode() : 0);
      result = 31 * result + (getItemJSON() != null ? getItemJSON().hashCode() : 0);
      // Example: with both strings unset and conversationId 0, the hash is 31 * (31 * (31 * 31)) +
      // actionId, that is 923521 + actionId.
      result = 31 * result + getConversationId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Unset strings print as null here, while an unset conversation id prints as -1.
      return "ActionItemFragmentToChatFragment(actionId=" + getActionId() + "){"
          + "otherPartecipantJSON=" + getOtherPartecipantJSON()
          + ", itemJSON=" + getItemJSON()
          + ", conversationId=" + getConversationId()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_itemFragment_to_chatFragment;
    }
  }
}
