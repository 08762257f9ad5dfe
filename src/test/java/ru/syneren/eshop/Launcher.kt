package ru.syneren.eshop

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (not part of `mvn test`): mvn -B test -Dtest=Launcher starts the stand-in server,
 * opens MainActivity, saves target/launcher.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() = ShopRun().use { run ->
        repeat(10) { Thread.sleep(100).also { run.idle() } }
        val root = run.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/launcher.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Launcher: server ${run.serverUrl}, screen ${root.width}x${root.height} -> ${png.absolutePath}")
        run.texts(root).forEach { println("Launcher: text \"$it\"") }
    }
}
