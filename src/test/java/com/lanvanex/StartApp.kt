/*
 * Renders the home screen that TestApp.launchToHome reaches into a full-window bitmap, writes it
 * as a PNG and prints the destination and the fragment on top.
 */
package com.lanvanex

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Start command (not a test): `mvn -B -q test -Dtest=StartApp` runs the app to home and saves its picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val activity = TestApp.launchToHome().get()
        val destination = TestApp.navController(activity).currentDestination!!
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Native graphics mode is what makes this draw real pixels into the bitmap.
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A destination without a label is named by its id's resource entry name.
        println("Reached ${destination.label ?: activity.resources.getResourceEntryName(destination.id)} " +
            "(${TestApp.currentFragment(activity).javaClass.name}); picture: ${file.absolutePath}")
    }
}
