/*
 * Builds the navigation actions that leave the editor screen, none of which carries arguments.
 * Each static method wraps one action ID from R in an ActionOnlyNavDirections, so a caller passes
 * the result to a NavController to move to the finish screen, gallery, unlock popup, text sticker
 * popup or sticker popup. The private constructor blocks instantiation, so only the static methods
 * are used.
 */
package com.lanvanex.screens.editor;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.lanvanex.R;

public class EditorScreenFragmentDirections {
  private EditorScreenFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionEditorScreenFragmentToFinishScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_editorScreenFragment_to_finishScreenFragment);
  }

  @NonNull
  public static NavDirections actionEditorScreenFragmentToGalleryScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_editorScreenFragment_to_galleryScreenFragment);
  }

  @NonNull
  public static NavDirections actionEditorScreenFragmentToUnlockElementPopup() {
    return new ActionOnlyNavDirections(R.id.action_editorScreenFragment_to_unlockElementPopup);
  }

  @NonNull
  public static NavDirections actionEditorScreenFragmentToTextStickerPopup() {
    return new ActionOnlyNavDirections(R.id.action_editorScreenFragment_to_textStickerPopup);
  }

  @NonNull
  public static NavDirections actionEditorScreenFragmentToStickerPopup() {
    return new ActionOnlyNavDirections(R.id.action_editorScreenFragment_to_stickerPopup);
  }
}
