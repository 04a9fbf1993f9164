package gr.peldero.hellas.p2p

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Range
import androidx.test.core.app.ApplicationProvider
import gr.peldero.hellas.net.ApiConfig
import gr.peldero.hellas.net.ControlApi
import gr.peldero.hellas.net.V3Wire
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.ControlServer

/** Waits up to [ms] for [cond], letting the main looper run meanwhile. */
fun waitUntil(what: String, ms: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
}

/** The app's context, on a network that Android has validated (Robolectric's default one is not). */
fun validatedNetwork(): Context {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    return ctx
}

/** A phone for calls: H.264/H.265 hardware codecs up to 1080p and a front camera. */
fun cameraPhone(ctx: Context) {
    val levels = mapOf(
        "video/avc" to CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel41 },
        "video/hevc" to CodecProfileLevel().apply { profile = CodecProfileLevel.HEVCProfileMain; level = CodecProfileLevel.HEVCMainTierLevel41 })
    for ((mime, level) in levels) for (enc in listOf(true, false)) {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080)).setIsEncoder(enc).setProfileLevels(arrayOf(level))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hw.$mime.$enc").setIsEncoder(enc)
            .setIsHardwareAccelerated(true).setCapabilities(caps).build())
    }
    val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadowOf(cc).set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
    shadowOf(cc).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
    shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("0", cc)
}

/** Another phone's control-plane client, with its own in-memory store. */
fun otherPhone() = ControlApi(object : SealedStore {
    val m = HashMap<String, ByteArray>()
    override fun read(name: String) = m[name]
    override fun write(name: String, plain: ByteArray) { m[name] = plain }
    override fun delete(name: String) { m.remove(name) }
})

/** A bare WebSocket that signs in as [api]'s device, as that phone's app would. */
fun connect(api: ControlApi): WebSocket {
    val s = api.session!!
    return OkHttpClient().newWebSocket(Request.Builder().url(ApiConfig.WSS).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(V3Wire.hello(s.access, s.deviceId)) }
    })
}

/** Starts [SecondPhone] in a JVM of its own, signed in to [server] as [login]; its output goes to target/. */
fun secondPhone(server: ControlServer, login: String, password: String): Process =
    ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "-Xmx1g",
        "-Drobolectric.usePreinstrumentedJars=false", "-Dhellas.server=${server.url}",
        "-Dphone.login=$login", "-Dphone.password=$password",
        "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", SecondPhone::class.java.name,
    ).redirectErrorStream(true).redirectOutput(File("target/phone-$login.log")).start()

/** Runs [block] on this phone (Hellas in this JVM, signed in as maria, 101) with nikos (102) on a second phone. */
fun twoPhones(block: () -> Unit) {
    val server = ControlServer().start()
    System.setProperty("hellas.server", server.url)
    val other = secondPhone(server, "nikos", "nikos-secret-102")
    try {
        Hellas.start(validatedNetwork())
        kotlinx.coroutines.runBlocking { Hellas.login("maria", "maria-secret-101") }
        // Only presence until the other phone is there (a directory contact, no conversation yet): a claim
        // made before it signs in would use up one of the three the server allows a number each minute.
        waitUntil("the other phone online", 60_000) { Hellas.online.value["102"] == true }
        block()
        Hellas.sendText("102", "!quit")
    } finally {
        other.destroy()
        server.shutdown()
    }
}

/** The newest message of the conversation with [peer] that [match] accepts. */
fun lastMessage(peer: String, match: (gr.peldero.hellas.data.ChatMsg) -> Boolean) =
    Hellas.store.messages(peer).lastOrNull(match)

/**
 * The network between the two ends of the WebRTC stand-in: the initiator's candidate is pointed here. Frames (a type byte, a length,
 * the payload) pass whole; from the other end, every [dropEvery]th media frame (type 3) is lost. [drop] cuts it.
 */
internal class Relay(private val dropEvery: Int = 0) {
    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    @Volatile private var target = 0
    @Volatile var dials = 0
    private val live = CopyOnWriteArrayList<Socket>()

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                val t = Socket(server.inetAddress, target)
                dials++
                live += s; live += t
                pump(s, t, dropEvery); pump(t, s, 0)
            }
        }
    }

    private fun pump(from: Socket, to: Socket, dropEvery: Int) = thread(isDaemon = true) {
        runCatching {
            val inp = DataInputStream(from.getInputStream().buffered())
            val out = DataOutputStream(to.getOutputStream())
            var media = 0
            while (true) {
                val type = inp.readByte()
                val body = ByteArray(inp.readInt()).also { inp.readFully(it) }
                if (dropEvery > 0 && type.toInt() == 3 && ++media % dropEvery == 0) continue
                out.writeByte(type.toInt()); out.writeInt(body.size); out.write(body)
            }
        }
        from.close(); to.close()
    }

    fun route(j: JSONObject): JSONObject {
        val s = j.toString()
        val m = Regex("""(\S+) (\d+) typ host tcptype passive""").find(s) ?: return j
        target = m.groupValues[2].toInt()
        return JSONObject(s.replace(m.value, "${m.groupValues[1]} ${server.localPort} typ host tcptype passive"))
    }

    fun drop() { live.forEach { it.close() }; live.clear() }
    fun close() { server.close(); drop() }
}
