/*
 * Sorts plain files before directories, leaving the order within each group to the sort.
 */
package com.example.gallerylibrary.views

import java.io.File
import java.util.Comparator

class DirectoriesLastComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int =
        compareValues(o1.isDirectory, o2.isDirectory)
}
