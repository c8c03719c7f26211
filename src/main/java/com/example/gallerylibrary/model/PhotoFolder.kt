/*
 * Mutable id and name pair; as a data class, equality compares both fields.
 */
package com.example.gallerylibrary.model

data class PhotoFolder(var id: Long, var name: String)
