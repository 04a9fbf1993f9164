// Stand-in for the WebRTC engine (stubs/webrtc): one open camera, as a CameraCapturer's subclass makes it.
package livekit.org.webrtc;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

interface CameraSession {
    enum FailureType { ERROR, DISCONNECTED }

    interface CreateSessionCallback {
        void onDone(CameraSession session);
        void onFailure(FailureType failureType, String error);
    }

    /** Called on the camera thread. */
    interface Events {
        void onCameraOpening();
        void onCameraError(CameraSession session, String error);
        void onCameraDisconnected(CameraSession session);
        void onCameraClosed(CameraSession session);
        void onFrameCaptured(CameraSession session, VideoFrame frame);
    }

    void stop();

    static int getDeviceOrientation(Context context) {
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The frame carries no pixels, so there is no transform to apply: a buffer of the same size. */
    static TextureBufferImpl createTextureBufferWithModifiedTransformMatrix(TextureBufferImpl buffer, boolean mirror, int rotation) {
        return new TextureBufferImpl(buffer.getWidth(), buffer.getHeight());
    }
}
