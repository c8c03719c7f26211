/*
 * Groups app-wide constants: default avatar size, file and preference names, a permission request
 * code, music volume, and string keys for preferences, fragment result passing and text styles.
 */
package com.lanvanex.constants

class Constants {
    companion object {
        /**
         * 720 by 1280 gives a 9:16 portrait size.
         */
        const val defaultAvatarWidth=720
        const val defaultAvatarHeight=1280
        const val SHARE_IMAGE_NAME="image_share.png"
        const val PREF_NAME = "app_data"

        const val AVATAR_JSON_SETTINGS_NAME="settings/settings.json"
        const val REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 102
        const val MUSIC_VOLUME = 0.85f
        const val FONTS_FOLDER_NAME = "fonts"

    }

    object PreferencesName {
        const val SOUND_STATUS = "sound_status"
        const val UNLOCKED_CATEGORY_ELEMENTS = "unlocked_elements"
    }

    object FragmentNavigationResultKeys{
        const val UNLOCK_ELEMENT_POPUP = "unlock_elements"
        const val STICKER_POPUP = "selected_sticker"
        const val TEXT_STICKER_POPUP = "text_sticker"

    }

    /**
     * Callers compare style strings against these values, so renaming one changes which style
     * matches.
     */
    object TextStyle{
        const val BOLD_ITALIC_TEXT = "bold_italic_text"
        const val BOLD_TEXT = "bold_text"
        const val ITALIC_TEXT = "italic_text"
        const val NORMAL_TEXT = "normal_text"
    }
}
