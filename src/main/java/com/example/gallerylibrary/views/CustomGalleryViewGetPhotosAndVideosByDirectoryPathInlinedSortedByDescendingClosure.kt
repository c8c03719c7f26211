package com.example.gallerylibrary.views

import java.io.File
import java.util.Comparator

class CustomGalleryViewGetPhotosAndVideosByDirectoryPathInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as File).lastModified(), (o1 as File).lastModified())
}
