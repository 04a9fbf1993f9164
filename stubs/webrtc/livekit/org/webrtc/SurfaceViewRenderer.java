// Stand-in for the WebRTC engine (stubs/webrtc): a view fed with video frames; it draws the last frame as a plain fill.
package livekit.org.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
    private volatile boolean showing;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void release() {
        clearImage();
    }

    // Mirroring, scaling and the hardware scaler change nothing on a plain fill.
    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void clearImage() {
        showing = false;
        postInvalidate();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (showing) return;
        showing = true;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showing) canvas.drawColor(Color.DKGRAY);
    }
}
