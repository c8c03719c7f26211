/*
 * Passes String results between navigation destinations through back-stack SavedStateHandles, with
 * "result" as the default key; without a matching entry, each call does nothing.
 */
package com.lanvanex.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.findNavController

/**
 * Extension function to simplify setting and retrieving results to previous fragment
 */
fun Fragment.getNavigationResult(key: String = "result") =
    findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<String>(key)

/**
 * Writes to the previous entry, so that screen reads the value through getNavigationResult once
 * this one is popped.
 */
fun Fragment.setNavigationResult(key: String = "result", result: String) {
    findNavController().previousBackStackEntry?.savedStateHandle?.set(key, result)
}

fun Fragment.removeNavigationResult(key: String = "result") =
    findNavController().currentBackStackEntry?.savedStateHandle?.remove<String>(key)
