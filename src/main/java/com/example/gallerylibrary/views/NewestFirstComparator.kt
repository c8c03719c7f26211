/*
 * Sorts files by last-modified time, newest first; a file that reads 0 sorts last.
 */
package com.example.gallerylibrary.views

import java.io.File
import java.util.Comparator

class NewestFirstComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o2.lastModified(), o1.lastModified())
}
