package gr.peldero.hellas.call

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build

/** H.264 στο MediaCodec του κινητού: υλικό που κωδικοποιεί / αποκωδικοποιεί 1080p. */
object H264Caps {
    val canEncode1080: Boolean by lazy { hwCodecs("video/avc", encoder = true).any { it.does1080("video/avc") } }
    val canDecode1080: Boolean by lazy { hwCodecs("video/avc", encoder = false).any { it.does1080("video/avc") } }
}

/** Hardware codecs of [mime]; the software ones (OMX.google / c2.android) are left out, as WebRTC leaves them. */
internal fun hwCodecs(mime: String, encoder: Boolean): List<MediaCodecInfo> = runCatching {
    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { info ->
        info.isEncoder == encoder && info.supportedTypes.any { it.equals(mime, true) } &&
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isHardwareAccelerated
            else !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
    }
}.getOrDefault(emptyList())

/** 1920x1080 at 30 fps, in either orientation. */
internal fun MediaCodecInfo.does1080(mime: String): Boolean = runCatching {
    val v = getCapabilitiesForType(mime).videoCapabilities
    v.areSizeAndRateSupported(1920, 1080, 30.0) || v.areSizeAndRateSupported(1080, 1920, 30.0)
}.getOrDefault(false)
