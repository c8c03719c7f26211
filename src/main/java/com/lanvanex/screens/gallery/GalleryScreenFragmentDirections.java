/*
 * Builds the navigation action from the gallery screen to the crop screen, which carries the
 * chosen photo's URI string. The static factory creates an action object holding the URI in a map.
 * The navigation library then reads getActionId for the destination and getArguments for the
 * Bundle handed to it. equals, hashCode and toString are all based on the same URI value and
 * action ID.
 */
package com.lanvanex.screens.gallery;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.lanvanex.R;

import java.util.HashMap;

public class GalleryScreenFragmentDirections {
  private GalleryScreenFragmentDirections() {
  }

  @NonNull
  public static ActionGalleryScreenFragmentToCropScreenFragment actionGalleryScreenFragmentToCropScreenFragment(
      @NonNull String photoUri) {
    return new ActionGalleryScreenFragmentToCropScreenFragment(photoUri);
  }

  public static class ActionGalleryScreenFragmentToCropScreenFragment implements NavDirections {
    /**
     * Holds arguments by name until getArguments copies them into a Bundle; the only key used is
     * "photoUri".
     */
    private final HashMap arguments = new HashMap();

    private ActionGalleryScreenFragmentToCropScreenFragment(@NonNull String photoUri) {
      // The @NonNull annotation alone does not stop a null at run time, so this check throws at
      // once rather than letting a null URI reach the crop screen.
      if (photoUri == null) {
        throw new IllegalArgumentException("Argument \"photoUri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoUri", photoUri);
    }

    @NonNull
    public ActionGalleryScreenFragmentToCropScreenFragment setPhotoUri(@NonNull String photoUri) {
      if (photoUri == null) {
        throw new IllegalArgumentException("Argument \"photoUri\" is marked as non-null but was passed a null value.");
      }
      // Overwrites the earlier value under the same key and returns this, so calls can be chained
      // before navigating.
      this.arguments.put("photoUri", photoUri);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // A new Bundle is built on every call, so changes the receiver makes to it do not touch this
      // action's stored arguments.
      Bundle __result = new Bundle();
      if (arguments.containsKey("photoUri")) {
        String photoUri = (String) arguments.get("photoUri");
        __result.putString("photoUri", photoUri);
      }
      return __result;
    }

    @Override
    @IdRes
    public int getActionId() {
      return R.id.action_galleryScreenFragment_to_cropScreenFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoUri() {
      return (String) arguments.get("photoUri");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionGalleryScreenFragmentToCropScreenFragment that = (ActionGalleryScreenFragmentToCropScreenFragment) object;
      // Two actions are equal only if both have or both lack the URI, the URI strings match, and
      // the action IDs match.
      if (arguments.containsKey("photoUri") != that.arguments.containsKey("photoUri")) {
        return false;
      }
      if (getPhotoUri() != null ? !getPhotoUri().equals(that.getPhotoUri()) : that.getPhotoUri() != null) {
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
      // With a URI whose hash is h, the result is 31 * (31 + h) + actionId, which is 961 + 31h +
      // actionId, wrapping on int overflow.
      result = 31 * result + (getPhotoUri() != null ? getPhotoUri().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionGalleryScreenFragmentToCropScreenFragment(actionId=" + getActionId() + "){"
          + "photoUri=" + getPhotoUri()
          + "}";
    }
  }
}
