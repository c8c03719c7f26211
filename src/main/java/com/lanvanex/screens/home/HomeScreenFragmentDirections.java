/*
 * Provides the single navigation action from the home screen to the editor, which carries no
 * arguments. The private constructor leaves only the static method for callers to use.
 */
package com.lanvanex.screens.home;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.lanvanex.R;

public class HomeScreenFragmentDirections {
  private HomeScreenFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionHomeScreenFragmentToEditorScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_homeScreenFragment_to_editorScreenFragment);
  }
}
