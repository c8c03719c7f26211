/*
 * Provides the single navigation action from the splash screen to the home screen, which carries
 * no arguments. The private constructor leaves only the static method for callers to use.
 */
package com.lanvanex.screens.splash;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.lanvanex.R;

public class SplashScreenFragmentDirections {
  private SplashScreenFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSplashScreenFragmentToHomeScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_splashScreenFragment_to_homeScreenFragment);
  }
}
