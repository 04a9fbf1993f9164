package gr.peldero.hellas

import android.graphics.Bitmap
import android.graphics.Canvas
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.p2p.validatedNetwork
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.ControlServer

/**
 * The app on a Robolectric phone (README, "Running the app"; `mvn test-compile exec:exec@launch`, not part of
 * the test run): the stand-in server in-process unless `hellas.server` names one, a sign-in when
 * `launch.login`/`launch.password` are given, then MainActivity (with `launch.say` a text sent from it) with its main looper idled for `launch.secs`
 * seconds (5 by default), drawn every second into target/screen-<login or "start">.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class LaunchApp {
    @Test
    fun run() {
        val server = if (System.getProperty("hellas.server") == null) ControlServer().start() else null
        server?.let { System.setProperty("hellas.server", it.url) }
        val login = System.getProperty("launch.login")
        Hellas.start(validatedNetwork())
        if (login != null) runBlocking { Hellas.login(login, System.getProperty("launch.password")) }
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // launch.say=NUMBER:TEXT opens that chat and sends it the text.
        System.getProperty("launch.say")?.split(':', limit = 2)?.let { (to, text) ->
            Hellas.openConversation(to)
            CallBus.openChat.value = to
            Hellas.sendText(to, text)
        }
        val png = File("target/screen-${login ?: "start"}.png")
        val end = System.currentTimeMillis() + (System.getProperty("launch.secs") ?: "5").toLong() * 1000
        var shot = 0L
        while (true) {
            ShadowLooper.idleMainLooper()
            val now = System.currentTimeMillis()
            if (now >= shot || now >= end) {
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                shot = now + 1000
            }
            if (now >= end) break
            Thread.sleep(50)
        }
        println("screenshot: ${png.absolutePath}")
        server?.shutdown()
    }
}
