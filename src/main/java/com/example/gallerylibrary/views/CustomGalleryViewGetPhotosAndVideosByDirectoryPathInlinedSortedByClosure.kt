package com.example.gallerylibrary.views

import java.io.File
import java.util.Comparator

class CustomGalleryViewGetPhotosAndVideosByDirectoryPathInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
        compareValues((o1 as File).isDirectory, (o2 as File).isDirectory)
}
