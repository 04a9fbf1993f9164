// Stand-in for the WebRTC engine (stubs/webrtc): a camera capturer, with its event and switch callbacks.
package livekit.org.webrtc;

import android.content.Context;

/**
 * The library's interface extends VideoCapturer and adds a switchCamera taking a camera name; this
 * stub declares neither.
 */
public interface CameraVideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);
        void onCameraDisconnected();
        void onCameraFreezed(String errorDescription);
        void onCameraOpening(String cameraName);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void changeCaptureFormat(int width, int height, int framerate);

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void dispose();
}
