/*
 * Builds the two navigation actions that leave the item-details screen: one toward editing and one
 * toward a chat. Each is a NavDirections that pairs a fixed action id from R.id with a Bundle of
 * arguments. The factory methods take no parameters, so callers fill the optional arguments
 * through chained setters. getArguments substitutes a default for any argument that was never set.
 * Both action classes keep their values in a private map and derive equals, hashCode and toString
 * from the getters plus the action id.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

import java.util.HashMap;

public class MyItemDeatilsFragmentDirections {
  /**
   * Private, so the class serves only as a holder for the static factories.
   */
  private MyItemDeatilsFragmentDirections() {
  }

  @NonNull
  public static ActionMyItemDeatilsFragmentToEditItemFragment actionMyItemDeatilsFragmentToEditItemFragment(
      ) {
    // Returns an action with no "item" set; setItem has to be called before navigating for the
    // destination to receive a real value.
    return new ActionMyItemDeatilsFragmentToEditItemFragment();
  }

  @NonNull
  public static ActionMyItemDeatilsFragmentToChatFragment actionMyItemDeatilsFragmentToChatFragment(
      ) {
    return new ActionMyItemDeatilsFragmentToChatFragment();
  }

  /**
   * Holds one optional String "item"; when navigating, the bundle from getArguments goes with the
   * action id below.
   */
  public static class ActionMyItemDeatilsFragmentToEditItemFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionMyItemDeatilsFragmentToEditItemFragment(
        ) {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionMyItemDeatilsFragmentToEditItemFragment setItem(String item) {
      // Null is accepted and stored, so the key counts as present and getArguments then writes
      // null instead of the default.
      this.arguments.put("item", item);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("item")) {
        String item = (String) arguments.get("item");
        __result.putString("item", item);
      } else {
        // When "item" was never set, the bundle carries the four-character text "null", not a null
        // reference.
        __result.putString("item", "null");
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_myItemDeatilsFragment_to_editItemFragment;
    }

    @SuppressWarnings("unchecked")
    public String getItem() {
      // Returns null both when "item" was never set and when it was set to null; equals tells
      // these apart through its containsKey check.
      return (String) arguments.get("item");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionMyItemDeatilsFragmentToEditItemFragment that = (ActionMyItemDeatilsFragmentToEditItemFragment) object;
      // Comparing key presence first keeps an unset action apart from one explicitly given null,
      // which getItem alone cannot separate.
      if (arguments.containsKey("item") != that.arguments.containsKey("item")) {
        return false;
      }
      if (getItem() != null ? !getItem().equals(that.getItem()) : that.getItem() != null) {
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
      // A null item adds 0, and then the action id is folded in; with item null the hash is
      // 31*(31*1+0)+actionId = 961+actionId.
      result = 31 * result + (getItem() != null ? getItem().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionMyItemDeatilsFragmentToEditItemFragment(actionId=" + getActionId() + "){"
          + "item=" + getItem()
          + "}";
    }
  }

  /**
   * Carries three optional chat arguments: two JSON strings and an int conversation id. Each falls
   * back to a default in getArguments when its setter was not called.
   */
  public static class ActionMyItemDeatilsFragmentToChatFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionMyItemDeatilsFragmentToChatFragment(
        ) {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionMyItemDeatilsFragmentToChatFragment setOtherPartecipantJSON(
        String otherPartecipantJSON) {
      // Stored exactly as given; the JSON text is neither parsed nor checked here.
      this.arguments.put("otherPartecipantJSON", otherPartecipantJSON);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionMyItemDeatilsFragmentToChatFragment setItemJSON(String itemJSON) {
      this.arguments.put("itemJSON", itemJSON);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionMyItemDeatilsFragmentToChatFragment setConversationId(int conversationId) {
      this.arguments.put("conversationId", conversationId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("otherPartecipantJSON")) {
        String otherPartecipantJSON = (String) arguments.get("otherPartecipantJSON");
        __result.putString("otherPartecipantJSON", otherPartecipantJSON);
      } else {
        // Same fallback as the edit action: a missing string argument becomes the text "null".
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
        // An unset conversation id goes into the bundle as -1.
        __result.putInt("conversationId", -1);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_myItemDeatilsFragment_to_chatFragment;
    }

    @SuppressWarnings("unchecked")
    public String getOtherPartecipantJSON() {
      return (String) arguments.get("otherPartecipantJSON");
    }

    @SuppressWarnings("unchecked")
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
      ActionMyItemDeatilsFragmentToChatFragment that = (ActionMyItemDeatilsFragmentToChatFragment) object;
      // Each field is checked for presence and then for value, in declaration order, and the
      // action id is compared last.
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
      // Presence matters here because an explicitly set -1 and an unset id both read as -1 through
      // getConversationId.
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
      // Folds the fields in declaration order with multiplier 31. A null string adds 0, and an
      // unset conversation id adds -1 through getConversationId.
      result = 31 * result + (getOtherPartecipantJSON() != null ? getOtherPartecipantJSON().hashCode() : 0);
      result = 31 * result + (getItemJSON() != null ? getItemJSON().hashCode() : 0);
      result = 31 * result + getConversationId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionMyItemDeatilsFragmentToChatFragment(actionId=" + getActionId() + "){"
          + "otherPartecipantJSON=" + getOtherPartecipantJSON()
          + ", itemJSON=" + getItemJSON()
          + ", conversationId=" + getConversationId()
          + "}";
    }
  }
}
