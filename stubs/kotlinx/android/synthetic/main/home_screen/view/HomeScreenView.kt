// Stand-in for the Kotlin Android Extensions synthetic properties of home_screen.xml (Kotlin 2 has
// none): each one is a findViewById of the view with the same id.
package kotlinx.android.synthetic.main.home_screen.view

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.lanvanex.R

val View.btnSound: ImageView
    get() = findViewById(R.id.btnSound)!!

val View.btnStartAvatarMaker: View
    get() = findViewById(R.id.btnStartAvatarMaker)!!

val View.btnRate: View
    get() = findViewById(R.id.btnRate)!!

val View.btnMoreApps: View
    get() = findViewById(R.id.btnMoreApps)!!

val View.btnPrivacyPolicy: View
    get() = findViewById(R.id.btnPrivacyPolicy)!!

val View.nativeContainer: RelativeLayout
    get() = findViewById(R.id.nativeContainer)!!
