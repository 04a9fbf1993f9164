// Stand-in for the WebRTC engine (stubs/webrtc): runs a subclass's camera sessions on the SurfaceTextureHelper's thread.
package livekit.org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class CameraCapturer implements CameraVideoCapturer {
    private final CameraEventsHandler eventsHandler;
    private final Camera2Enumerator enumerator;
    private volatile String cameraName;
    private SurfaceTextureHelper helper;
    private Context context;
    private CapturerObserver observer;
    private int width, height, framerate;
    // On the camera thread only:
    private CameraSession session;
    private CameraSwitchHandler switching;
    private boolean firstFrame;

    private final CameraSession.CreateSessionCallback created = new CameraSession.CreateSessionCallback() {
        @Override
        public void onDone(CameraSession s) {
            // The library also starts freeze monitoring when a session opens, calling
            // onCameraFreezed after several seconds without frames; this stub never calls
            // onCameraFreezed.
            session = s;
            if (switching != null) switching.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
            switching = null;
        }

        // The library retries a failed open a few times after a short delay before reporting it;
        // this stub reports the first failure at once.
        @Override
        public void onFailure(CameraSession.FailureType type, String error) {
            if (switching != null) switching.onCameraSwitchError(error);
            else if (type == CameraSession.FailureType.DISCONNECTED) eventsHandler.onCameraDisconnected();
            else eventsHandler.onCameraError(error);
            switching = null;
        }
    };

    private final CameraSession.Events events = new CameraSession.Events() {
        @Override
        public void onCameraOpening() {
            eventsHandler.onCameraOpening(cameraName);
        }

        @Override
        public void onCameraError(CameraSession s, String error) {
            if (s != session) return;
            session = null;
            eventsHandler.onCameraError(error);
        }

        @Override
        public void onCameraDisconnected(CameraSession s) {
            if (s != session) return;
            session = null;
            eventsHandler.onCameraDisconnected();
        }

        @Override
        public void onCameraClosed(CameraSession s) {
            eventsHandler.onCameraClosed();
        }

        @Override
        public void onFrameCaptured(CameraSession s, VideoFrame frame) {
            if (s != session) return;
            if (!firstFrame) eventsHandler.onFirstFrameAvailable();
            firstFrame = true;
            observer.onFrameCaptured(frame);
        }
    };

    /**
     * The library's constructor throws IllegalArgumentException when the enumerator lists no
     * camera named cameraName; this stub does no such check.
     */
    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, Camera2Enumerator enumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
    }

    protected abstract void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback, CameraSession.Events events,
            Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, String cameraName, int width, int height, int framerate);

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        helper = surfaceTextureHelper;
        context = applicationContext;
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        onCamera(() -> {
            firstFrame = false;
            createCameraSession(created, events, context, helper, cameraName, width, height, framerate);
        }, false);
    }

    /** Returns once the session has stopped. */
    @Override
    public void stopCapture() {
        onCamera(this::stopSession, true);
    }

    private void stopSession() {
        if (session != null) session.stop();
        session = null;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    /** To the next camera of the enumerator, in the same format. */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            handler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        // The library reports an error when a switch is already in progress; this stub starts the
        // new switch regardless.
        onCamera(() -> {
            stopSession();
            cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
            switching = handler;
            createCameraSession(created, events, context, helper, cameraName, width, height, framerate);
        }, false);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    private void onCamera(Runnable r, boolean wait) {
        Handler h = helper.getHandler();
        if (Looper.myLooper() == h.getLooper()) {
            r.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        if (!h.post(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        }) || !wait) return;
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
