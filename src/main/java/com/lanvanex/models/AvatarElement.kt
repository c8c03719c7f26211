/*
 * Holds an avatar element's id, name and value; the id defaults to -1.
 */
package com.lanvanex.models

data class AvatarElement(
    var id: Int = -1,
    var name: String = "",
    var value: String = ""
) {
}
