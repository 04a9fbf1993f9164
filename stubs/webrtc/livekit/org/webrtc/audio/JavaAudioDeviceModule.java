// Stand-in for the WebRTC engine (stubs/webrtc): the audio device module; the stand-in neither records nor plays.
package livekit.org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    public static Builder builder(Context context) {
        return new Builder();
    }

    // The stand-in has no audio effects of its own to offer.
    public static boolean isBuiltInAcousticEchoCancelerSupported() {
        return false;
    }

    public static boolean isBuiltInNoiseSuppressorSupported() {
        return false;
    }

    public static class Builder {
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public Builder setUseLowLatency(boolean use) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    public void release() {
    }
}
