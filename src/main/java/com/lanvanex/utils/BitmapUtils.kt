/*
 * Duplicates a bitmap, keeping its config and its mutability.
 */
package com.lanvanex.utils

import android.graphics.Bitmap

fun Bitmap.createCopy(): Bitmap =
    this.copy(this.config, this.isMutable)
