/*
 * Carries the one required, non-null string itemToReview into the review editing screen and
 * converts it to and from a Bundle. Every entry point checks it. fromBundle throws if the key is
 * missing or its value is null, the Builder constructor requires the string and rejects null, and
 * setItemToReview rejects null too. As a result every instance holds a non-null value, and
 * toBundle writes it back without a default.
 */
package com.pelverel.nativegiftsapp.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class EditItemToReviewFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  private EditItemToReviewFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private EditItemToReviewFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static EditItemToReviewFragmentArgs fromBundle(@NonNull Bundle bundle) {
    EditItemToReviewFragmentArgs __result = new EditItemToReviewFragmentArgs();
    bundle.setClassLoader(EditItemToReviewFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("itemToReview")) {
      String itemToReview;
      itemToReview = bundle.getString("itemToReview");
      // getString returns null when the key was put with a null value, so the key being present is
      // not enough; this check rejects that case.
      if (itemToReview == null) {
        throw new IllegalArgumentException("Argument \"itemToReview\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("itemToReview", itemToReview);
    }
    else {
      // No default exists for this argument, so a Bundle without the key cannot produce an
      // instance.
      throw new IllegalArgumentException("Required argument \"itemToReview\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getItemToReview() {
    return (String) arguments.get("itemToReview");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The key is present on every instance, so nothing here needs a default.
    if (arguments.containsKey("itemToReview")) {
      String itemToReview = (String) arguments.get("itemToReview");
      __result.putString("itemToReview", itemToReview);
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
    EditItemToReviewFragmentArgs that = (EditItemToReviewFragmentArgs) object;
    // Since both sides always hold the key, equality reduces to comparing the two strings.
    if (arguments.containsKey("itemToReview") != that.arguments.containsKey("itemToReview")) {
      return false;
    }
    if (getItemToReview() != null ? !getItemToReview().equals(that.getItemToReview()) : that.getItemToReview() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Example: itemToReview "a" hashes to 97, so the result is 31*1+97 = 128.
    result = 31 * result + (getItemToReview() != null ? getItemToReview().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "EditItemToReviewFragmentArgs{"
        + "itemToReview=" + getItemToReview()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(EditItemToReviewFragmentArgs original) {
      // Copies values that were already checked when the original was created.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String itemToReview) {
      // Checked at run time even though the parameter is @NonNull, because the annotation alone
      // does not stop a caller from passing null.
      if (itemToReview == null) {
        throw new IllegalArgumentException("Argument \"itemToReview\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("itemToReview", itemToReview);
    }

    @NonNull
    public EditItemToReviewFragmentArgs build() {
      EditItemToReviewFragmentArgs result = new EditItemToReviewFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setItemToReview(@NonNull String itemToReview) {
      // Repeats the constructor's check, so no sequence of Builder calls can store a null.
      if (itemToReview == null) {
        throw new IllegalArgumentException("Argument \"itemToReview\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("itemToReview", itemToReview);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getItemToReview() {
      return (String) arguments.get("itemToReview");
    }
  }
}
