// Stand-in for the WebRTC engine (stubs/webrtc): the camera's texture and thread; while listening it yields a frame of the
// texture's size 30 times a second on that thread, as a camera drawing into it would.
package livekit.org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-clock");
        t.setDaemon(true);
        return t;
    });
    private SurfaceTexture texture;
    private volatile int width = 1280, height = 720;
    private volatile VideoSink listener;
    private ScheduledFuture<?> frames;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (texture == null) texture = new SurfaceTexture(0);
        return texture;
    }

    public void setTextureSize(int width, int height) {
        // No check here; WebRTC throws IllegalArgumentException for a width or height that is not
        // positive.
        this.width = width;
        this.height = height;
    }

    public synchronized void startListening(VideoSink sink) {
        // A second call swaps the listener; WebRTC throws IllegalStateException when a listener is
        // already set.
        listener = sink;
        if (frames == null) frames = clock.scheduleAtFixedRate(() -> handler.post(this::draw), 0, 33, TimeUnit.MILLISECONDS);
    }

    private void draw() {
        VideoSink l = listener;
        if (l != null) l.onFrame(new VideoFrame(new TextureBufferImpl(width, height), 0, System.nanoTime()));
    }

    public synchronized void stopListening() {
        listener = null;
        if (frames != null) frames.cancel(false);
        frames = null;
    }

    public void dispose() {
        stopListening();
        clock.shutdown();
        thread.quitSafely();
    }
}
