// Stand-in for the WebRTC engine (stubs/webrtc): a camera2 capturer; the stand-in leaves the session to its subclass.
package livekit.org.webrtc;

import android.content.Context;

public abstract class Camera2Capturer extends CameraCapturer {
    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        super(cameraName, eventsHandler, new Camera2Enumerator(context));
    }
}
