/*
 * Builds the navigation request that moves from the conversation list to a single chat, carrying
 * three optional arguments. A caller gets an action object from the static factory, chains any of
 * the setters, and hands it to the navigation framework, which reads getActionId for the
 * destination and getArguments for the Bundle. Setters only record values in a private map. The
 * Bundle is rebuilt on each getArguments call, and any unset key gets a default, so the receiving
 * side finds all three keys.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

import java.util.HashMap;

public class ChatConversationsFragmentDirections {
  private ChatConversationsFragmentDirections() {
  }

  /**
   * Takes no parameters because every argument has a default; values are added afterwards through
   * the chained setters.
   */
  public static ActionChatConversationsFragmentToChatFragment actionChatConversationsFragmentToChatFragment(
      ) {
    return new ActionChatConversationsFragmentToChatFragment();
  }

  public static class ActionChatConversationsFragmentToChatFragment implements NavDirections {
    /**
     * Holds only the arguments a caller set, keyed by the same strings used in the Bundle; a
     * missing key is what selects the default in getArguments.
     */
    private final HashMap arguments = new HashMap();

    private ActionChatConversationsFragmentToChatFragment() {
    }

    /**
     * Returns this so calls chain, e.g. action.setItemJSON(json).setConversationId(5); a second
     * call for the same key overwrites the earlier value.
     */
    public ActionChatConversationsFragmentToChatFragment setOtherPartecipantJSON(
        @NonNull String otherPartecipantJSON) {
      this.arguments.put("otherPartecipantJSON", otherPartecipantJSON);
      return this;
    }

    public ActionChatConversationsFragmentToChatFragment setItemJSON(@NonNull String itemJSON) {
      this.arguments.put("itemJSON", itemJSON);
      return this;
    }

    public ActionChatConversationsFragmentToChatFragment setConversationId(int conversationId) {
      this.arguments.put("conversationId", conversationId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("otherPartecipantJSON")) {
        String otherPartecipantJSON = (String) arguments.get("otherPartecipantJSON");
        __result.putString("otherPartecipantJSON", otherPartecipantJSON);
      }
      else {
        // The default is the four-character text "null", not a Java null, so the receiving side
        // reads a non-null String.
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
        // -1 marks that no conversation id was given.
        __result.putInt("conversationId", -1);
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
      ActionChatConversationsFragmentToChatFragment that = (ActionChatConversationsFragmentToChatFragment) object;
      // Compares which keys were set as well as their values, so an action with conversationId
      // explicitly set to -1 differs from one that never set it, even though both produce the same
      // Bundle.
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
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Mixes the fields in a fixed order with the usual 31 multiplier; int overflow simply wraps.
      result = 31 * result + (getOtherPartecipantJSON() != null ? getOtherPartecipantJSON().hashCode() : 0);
      result = 31 * result + (getItemJSON() != null ? getItemJSON().hashCode() : 0);
      result = 31 * result + getConversationId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionChatConversationsFragmentToChatFragment(actionId=" + getActionId() + "){"
          + "otherPartecipantJSON=" + getOtherPartecipantJSON()
          + ", itemJSON=" + getItemJSON()
          + ", conversationId=" + getConversationId()
          + "}";
    }

    @Override
    public int getActionId() {
      // Resource id of the navigation graph action that this object triggers.
      return R.id.action_chatConversationsFragment_to_chatFragment;
    }
  }

}
