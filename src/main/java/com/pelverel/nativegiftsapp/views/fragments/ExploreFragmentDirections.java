/*
 * Builds the navigation requests that leave the explore screen. Each static factory returns a
 * NavDirections object that carries an action id and a Bundle of arguments, and a caller passes it
 * to Navigation's navigate call. The filter and search actions carry no arguments. The item and
 * chat actions return builder-style objects instead. A caller chains their setters before
 * navigating, and any argument left unset gets a default when getArguments builds the Bundle.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelverel.nativegiftsapp.R;

import java.util.HashMap;

public class ExploreFragmentDirections {
  private ExploreFragmentDirections() {
  }

  /**
   * Each call returns a new instance with an empty argument map, so values set on one request
   * never carry over to the next.
   */
  public static ActionExploreFragmentToChatFragment actionExploreFragmentToChatFragment() {
    return new ActionExploreFragmentToChatFragment();
  }

  public static ActionExploreFragmentToItemFragment actionExploreFragmentToItemFragment() {
    return new ActionExploreFragmentToItemFragment();
  }

  /**
   * ActionOnlyNavDirections holds only the action id, so the filter destination receives an empty
   * argument Bundle.
   */
  public static NavDirections actionExploreFragmentToFilterFragment() {
    return new ActionOnlyNavDirections(R.id.action_exploreFragment_to_filterFragment);
  }

  public static NavDirections actionExploreFragmentToSearchFragment() {
    return new ActionOnlyNavDirections(R.id.action_exploreFragment_to_searchFragment);
  }

  public static class ActionExploreFragmentToItemFragment implements NavDirections {
    /**
     * Holds only the values passed through the setters. Whether a key is present matters, because
     * getArguments, equals and the getters all treat an absent key differently from a stored one.
     */
    private final HashMap arguments = new HashMap();

    private ActionExploreFragmentToItemFragment() {
    }

    @NonNull
    public ActionExploreFragmentToItemFragment setItemJSON(@NonNull String itemJSON) {
      this.arguments.put("itemJSON", itemJSON);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // When setItemJSON was never called, the Bundle gets the four-letter text "null" rather than
      // a null reference. The receiver therefore always finds a string under "itemJSON".
      Bundle __result = new Bundle();
      if (arguments.containsKey("itemJSON")) {
        String itemJSON = (String) arguments.get("itemJSON");
        __result.putString("itemJSON", itemJSON);
      } else {
        __result.putString("itemJSON", "null");
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getItemJSON() {
      // Returns a real null when setItemJSON was never called, even though getArguments writes the
      // text "null" for the same case.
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
      ActionExploreFragmentToItemFragment that = (ActionExploreFragmentToItemFragment) object;
      // Presence is compared first, so an unset request never equals one that holds a value. The
      // null-safe comparison below then handles the values themselves.
      if (arguments.containsKey("itemJSON") != that.arguments.containsKey("itemJSON")) {
        return false;
      }
      if (getItemJSON() != null ? !getItemJSON().equals(that.getItemJSON()) : that.getItemJSON() != null) {
        return false;
      }
      // After the class check this always matches, because every instance returns the same
      // constant.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Uses the same fields as equals, so equal requests hash alike. For example, with itemJSON
      // unset the first step gives 31 * 1 + 0 = 31, and the result is 961 + actionId.
      result = 31 * result + (getItemJSON() != null ? getItemJSON().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionExploreFragmentToItemFragment(actionId=" + getActionId() + "){"
          + "itemJSON=" + getItemJSON()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_exploreFragment_to_itemFragment;
    }
  }

  /**
   * Carries three independent arguments to the chat destination. Any subset may be set, and
   * getArguments fills in the rest.
   */
  public static class ActionExploreFragmentToChatFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionExploreFragmentToChatFragment() {
    }

    @NonNull
    public ActionExploreFragmentToChatFragment setOtherPartecipantJSON(
        @NonNull String otherPartecipantJSON) {
      this.arguments.put("otherPartecipantJSON", otherPartecipantJSON);
      return this;
    }

    @NonNull
    public ActionExploreFragmentToChatFragment setItemJSON(@NonNull String itemJSON) {
      this.arguments.put("itemJSON", itemJSON);
      return this;
    }

    @NonNull
    public ActionExploreFragmentToChatFragment setConversationId(int conversationId) {
      // The int is boxed to an Integer in the raw map and unboxed again by the casts in
      // getArguments and getConversationId.
      this.arguments.put("conversationId", conversationId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Each key is defaulted on its own. For example, after only setConversationId(5) the Bundle
      // holds otherPartecipantJSON = "null", itemJSON = "null" and conversationId = 5.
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
      ActionExploreFragmentToChatFragment that = (ActionExploreFragmentToChatFragment) object;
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
      // An unset id and one explicitly set to -1 both read as -1 through getConversationId, so
      // only this presence check tells them apart. hashCode gives both the same value, which
      // equals allows.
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
      // Folds in the fields in the same order equals checks them, and each null string contributes
      // 0.
      result = 31 * result + (getOtherPartecipantJSON() != null ? getOtherPartecipantJSON().hashCode() : 0);
      result = 31 * result + (getItemJSON() != null ? getItemJSON().hashCode() : 0);
      result = 31 * result + getConversationId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionExploreFragmentToChatFragment(actionId=" + getActionId() + "){"
          + "otherPartecipantJSON=" + getOtherPartecipantJSON()
          + ", itemJSON=" + getItemJSON()
          + ", conversationId=" + getConversationId()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_exploreFragment_to_chatFragment;
    }
  }
}
