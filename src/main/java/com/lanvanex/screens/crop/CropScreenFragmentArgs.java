/*
 * Carries one required string argument, "photoUri", between a navigation Bundle and a typed
 * object. fromBundle reads and checks it, toBundle writes it back, and Builder creates or copies
 * an instance. Each path stores the value in a raw HashMap keyed by the argument name, and equals,
 * hashCode and toString read it through getPhotoUri.
 */
package com.lanvanex.screens.crop;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

@SuppressWarnings("unused")
public class CropScreenFragmentArgs implements NavArgs {
  /**
   * Keyed by argument name; "photoUri" is the only key ever stored.
   */
  private final HashMap arguments = new HashMap();

  private CropScreenFragmentArgs() {
  }

  private CropScreenFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static CropScreenFragmentArgs fromBundle(@NonNull Bundle bundle) {
    CropScreenFragmentArgs __result = new CropScreenFragmentArgs();
    // Sets the loader the bundle uses when it unparcels its stored values.
    bundle.setClassLoader(CropScreenFragmentArgs.class.getClassLoader());
    // A missing key and a null value both throw IllegalArgumentException, so a returned instance
    // always holds a non-null photoUri.
    if (bundle.containsKey("photoUri")) {
      String photoUri;
      photoUri = bundle.getString("photoUri");
      if (photoUri == null) {
        throw new IllegalArgumentException("Argument \"photoUri\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("photoUri", photoUri);
    } else {
      throw new IllegalArgumentException("Required argument \"photoUri\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getPhotoUri() {
    return (String) arguments.get("photoUri");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // If the key is absent, the bundle stays empty rather than getting a null entry.
    if (arguments.containsKey("photoUri")) {
      String photoUri = (String) arguments.get("photoUri");
      __result.putString("photoUri", photoUri);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    CropScreenFragmentArgs that = (CropScreenFragmentArgs) object;
    // Key presence is compared first; the values are then compared null-safely.
    if (arguments.containsKey("photoUri") != that.arguments.containsKey("photoUri")) {
      return false;
    }
    if (getPhotoUri() != null ? !getPhotoUri().equals(that.getPhotoUri()) : that.getPhotoUri() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Starts at 1 and multiplies by 31, so a null photoUri hashes to 31*1+0 = 31.
    result = 31 * result + (getPhotoUri() != null ? getPhotoUri().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "CropScreenFragmentArgs{"
        + "photoUri=" + getPhotoUri()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the original's map, so setPhotoUri on this builder leaves the original unchanged.
     */
    public Builder(CropScreenFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull String photoUri) {
      if (photoUri == null) {
        throw new IllegalArgumentException("Argument \"photoUri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoUri", photoUri);
    }

    @NonNull
    public CropScreenFragmentArgs build() {
      // The constructor copies the builder's map, so later setPhotoUri calls do not change
      // instances already built.
      CropScreenFragmentArgs result = new CropScreenFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setPhotoUri(@NonNull String photoUri) {
      if (photoUri == null) {
        throw new IllegalArgumentException("Argument \"photoUri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoUri", photoUri);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPhotoUri() {
      return (String) arguments.get("photoUri");
    }
  }
}
