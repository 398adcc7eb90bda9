/*
 * Builds the navigation request from a chat to the details of an item, with the item id as a
 * required argument. The factory takes the id up front, so every action it creates has the key
 * set. setItemId can replace that id before the framework reads getActionId and getArguments.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

import java.util.HashMap;

public class ChatFragmentDirections {
  private ChatFragmentDirections() {
  }

  public static ActionChatFragmentToChatItemDeatilsFragment actionChatFragmentToChatItemDeatilsFragment(
      int itemId) {
    return new ActionChatFragmentToChatItemDeatilsFragment(itemId);
  }

  public static class ActionChatFragmentToChatItemDeatilsFragment implements NavDirections {
    /**
     * The constructor sets itemId and nothing removes it, so the key is present on every instance.
     */
    private final HashMap arguments = new HashMap();

    private ActionChatFragmentToChatItemDeatilsFragment(int itemId) {
      this.arguments.put("itemId", itemId);
    }

    public ActionChatFragmentToChatItemDeatilsFragment setItemId(int itemId) {
      this.arguments.put("itemId", itemId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // There is no else branch because the key is always present, so no default is needed.
      if (arguments.containsKey("itemId")) {
        int itemId = (int) arguments.get("itemId");
        __result.putInt("itemId", itemId);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    public int getItemId() {
      return (int) arguments.get("itemId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionChatFragmentToChatItemDeatilsFragment that = (ActionChatFragmentToChatItemDeatilsFragment) object;
      // Because both sides always hold the key, this check passes, and equality rests on the id
      // and action id.
      if (arguments.containsKey("itemId") != that.arguments.containsKey("itemId")) {
        return false;
      }
      if (getItemId() != that.getItemId()) {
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
      // Example: itemId 7 gives 31*1+7 = 38, which is then multiplied by 31 and added to the
      // action id.
      result = 31 * result + getItemId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionChatFragmentToChatItemDeatilsFragment(actionId=" + getActionId() + "){"
          + "itemId=" + getItemId()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_chatFragment_to_chatItemDeatilsFragment;
    }
  }

}
