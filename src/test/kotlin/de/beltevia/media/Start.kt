package de.beltevia.media

import de.beltevia.media.stub.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start as Android would do it: the stand-in media server, then MainActivity, used through an optional
 * step file (`-Dsteps=FILE`, see README). Not a test: run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun run() {
        // Native graphics look up their Java classes from the thread that first needs them; from an image
        // decoding thread that lookup fails here and aborts the VM, so images are decoded on the main thread.
        coil3.SingletonImageLoader.setUnsafe { ctx ->
            coil3.ImageLoader.Builder(ctx).decoderCoroutineContext(kotlinx.coroutines.Dispatchers.Main.immediate).build()
        }
        val server = StubServer().apply { start() }
        try {
            val ui = Ui(server).launch()
            ui.idle(7000) // Splash, dann der erste Bildschirm
            println("Bildschirm: " + ui.texts())
            val steps = System.getProperty("steps")?.takeIf { it.isNotBlank() }
            if (steps == null) {
                println("Bild: " + ui.shot("start"))
                return
            }
            File(steps).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                ui.step(line)
                println("Bildschirm: " + ui.texts())
            }
        } finally {
            server.stop()
        }
    }
}
