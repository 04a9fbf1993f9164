/*
 * Camera2 video source for the WebRTC pipeline that opens the camera, forwards its frames, and
 * switches the auto-exposure target frame-rate range between a normal range and a low-light range.
 * createCameraSession builds a Session, whose constructor opens the camera. StateCb then creates
 * the capture session, SessionCb builds the repeating request and starts frame delivery, and
 * ResultCb measures every capture result. For each 3-second window, the measured fps and mean
 * exposure go to CamFps.nextLowLight; a changed answer is stored in the owner's lowLight flag and
 * re-applied through applyRange. Every session callback runs on the thread the Session was
 * constructed on, and checkThread enforces this.
 */
package livekit.org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import gr.peldero.hellas.call.CamFps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Camera2 πηγή που ρυθμίζει το {@code CONTROL_AE_TARGET_FPS_RANGE}: κανονικό εύρος ή, σε χαμηλό
 * φωτισμό, το εύρος που επιλέγει το {@link CamFps}.
 */
public class HellasCamera2Capturer extends Camera2Capturer {
  static final String TAG = "HellasP2P";

  /** Διάρκεια παραθύρου μέτρησης φωτισμού. */
  private static final long RESULT_INTERVAL_MS = 3000;
  /** Τρέχουσα κατάσταση φωτισμού: true = χαμηλός. */
  volatile boolean lowLight = false;

  public HellasCamera2Capturer(
      Context context, String cameraName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    super(context, cameraName, eventsHandler);
  }

  @Override
  protected void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
      CameraSession.Events events, Context applicationContext,
      SurfaceTextureHelper surfaceTextureHelper, String cameraName, int width, int height,
      int framerate) {
    final CameraManager cameraManager =
        (CameraManager) applicationContext.getSystemService(Context.CAMERA_SERVICE);
    // The Session starts itself in its constructor, so the reference is not kept here; it reaches
    // the capturer through the callbacks.
    new Session(this, createSessionCallback, events, applicationContext, cameraManager,
        surfaceTextureHelper, cameraName, width, height, framerate);
  }

  /**
   * Session Camera2 που χτίζει το {@code CaptureRequest} με το τρέχον fps range και το αλλάζει
   * όταν αλλάξει η κατάσταση φωτισμού.
   */
  static final class Session implements CameraSession {
    private final HellasCamera2Capturer owner;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the Session must
     * be created on a Looper thread. Camera, session and result callbacks are posted to it, and
     * checkThread compares against its thread.
     */
    private final Handler cameraThreadHandler = new Handler();
    private final CameraSession.CreateSessionCallback callback;
    private final CameraSession.Events events;
    private final Context applicationContext;
    private final CameraManager cameraManager;
    private final SurfaceTextureHelper surfaceTextureHelper;
    private final String cameraId;
    private final int width;
    private final int height;
    private final int framerate;
    private boolean frontFacing;
    private int cameraOrientation;

    private CameraCharacteristics chars;
    private CameraEnumerationAndroid.CaptureFormat captureFormat;
    /**
     * Divisor that turns framerateRanges values back into the camera's own units. For example,
     * with a factor of 1000 a converted range of 15000..30000 becomes 15..30.
     */
    private int fpsUnitFactor;
    // κανονικό fps range και range χαμηλού φωτισμού (null αν το CamFps δεν δίνει κανένα)
    private Range<Integer> normalRange;
    private Range<Integer> lowRange;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder request;
    private Surface surface;
    /**
     * Starts true. stop and reportError clear it, after which frames and capture results are
     * ignored and a further stop does nothing.
     */
    private boolean running = true;

    // μετρητής fps ανά παράθυρο και άθροισμα SENSOR_EXPOSURE_TIME στο ίδιο παράθυρο
    private long windowStartNs;
    private long lastTsNs;
    // ως τότε αγνοούνται τα αποτελέσματα, μετά από αλλαγή του range (βλ. applyRange)
    private long settleUntilNs;
    private long expSum;
    private int frames;
    private int expCount;

    Session(HellasCamera2Capturer owner, CameraSession.CreateSessionCallback callback,
        CameraSession.Events events, Context applicationContext, CameraManager cameraManager,
        SurfaceTextureHelper surfaceTextureHelper, String cameraId, int width, int height,
        int framerate) {
      this.owner = owner;
      this.callback = callback;
      this.events = events;
      this.applicationContext = applicationContext;
      this.cameraManager = cameraManager;
      this.surfaceTextureHelper = surfaceTextureHelper;
      this.cameraId = cameraId;
      this.width = width;
      this.height = height;
      this.framerate = framerate;
      // Runs inside the constructor, so checkThread in start requires the constructor itself to
      // run on the camera thread.
      start();
    }

    private void start() {
      checkThread();
      try {
        chars = cameraManager.getCameraCharacteristics(cameraId);
        cameraOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        frontFacing =
            chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        findCaptureFormat();
        // running has already been cleared by reportError, so a later stop is a no-op.
        if (captureFormat == null) {
          // το findCaptureFormat έχει ήδη καλέσει reportError
          return;
        }
        events.onCameraOpening();
        // StateCb callbacks arrive on cameraThreadHandler, which keeps the rest of the session on
        // the same thread.
        cameraManager.openCamera(cameraId, new StateCb(), cameraThreadHandler);
      } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
        reportError("camera start: " + e);
      }
    }

    /**
     * Επιλέγει μορφή λήψης και κανονικό fps range, και ζητά από το {@link CamFps} το range
     * χαμηλού φωτισμού.
     */
    private void findCaptureFormat() {
      Range<Integer>[] fpsRanges =
          chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
      fpsUnitFactor = Camera2Enumerator.getFpsUnitFactor(fpsRanges);
      List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> framerateRanges =
          Camera2Enumerator.convertFramerates(fpsRanges, fpsUnitFactor);
      List<Size> sizes = Camera2Enumerator.getSupportedSizes(chars);
      if (framerateRanges.isEmpty() || sizes.isEmpty()) {
        reportError("No supported capture formats.");
        return;
      }
      CameraEnumerationAndroid.CaptureFormat.FramerateRange selectedFps =
          CameraEnumerationAndroid.getClosestSupportedFramerateRange(framerateRanges, framerate);
      Size size = CameraEnumerationAndroid.getClosestSupportedSize(sizes, width, height);
      captureFormat =
          new CameraEnumerationAndroid.CaptureFormat(size.width, size.height, selectedFps);
      // Divides the chosen range back into camera units. With a factor of 1000, a selected
      // 15000..30000 gives a request range of 15..30.
      normalRange =
          new Range<>(selectedFps.min / fpsUnitFactor, selectedFps.max / fpsUnitFactor);

      // τα διαθέσιμα ranges σε ακέραια fps για το CamFps
      List<int[]> availableRanges = new ArrayList<>();
      // Integer division gives whole fps, so 7500 becomes 7 and any fraction is dropped.
      for (CameraEnumerationAndroid.CaptureFormat.FramerateRange range : framerateRanges) {
        availableRanges.add(
            new int[] {range.min / 1000, range.max / 1000});
      }
      // A null result means no low-light range exists. Then currentRange always returns
      // normalRange and ResultCb skips all measurement.
      int[] lowRangeRaw = CamFps.INSTANCE.lowLightRange(availableRanges, framerate);
      // Scales whole fps back into camera units. For example, [10, 30] becomes 10..30 with a
      // factor of 1000, or 10000..30000 with a factor of 1.
      lowRange = lowRangeRaw == null ? null :
          new Range<Integer>(
                  lowRangeRaw[0] * 1000 / fpsUnitFactor,
                  lowRangeRaw[1] * 1000 / fpsUnitFactor);
      Log.i(TAG, "camera " + cameraId + " " + size + " fps normal=" + normalRange
          + " lowLight=" + lowRange + " (τώρα "
          + (owner.lowLight ? "χαμηλό φως" : "κανονικό") + ")");
    }

    /** Το fps range για την τρέχουσα κατάσταση φωτισμού. */
    private Range<Integer> currentRange() {
      // lowLight can be true while lowRange is null, for example when it was carried over from an
      // earlier session; the normal range is used then.
      if (owner.lowLight && lowRange != null) {
        return lowRange;
      }
      return normalRange;
    }

    /**
     * Θέτει το τρέχον fps range στο request και ξαναξεκινά το repeating request, χωρίς να κλείσει
     * το surface ή η session. Μηδενίζει τη μέτρηση.
     */
    private void applyRange() throws CameraAccessException {
      // Needs request and captureSession, so it may only run from onConfigured onward.
      request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, currentRange());
      captureSession.setRepeatingRequest(request.build(), new ResultCb(), cameraThreadHandler);
      // τα πρώτα 2s μετά την αλλαγή ο AE δεν έχει σταθεροποιηθεί, άρα δεν μετρούνται
      settleUntilNs = System.nanoTime() + 2_000_000_000L;
      // A zero windowStartNs makes the next counted result seed a new window instead of being
      // counted.
      windowStartNs = 0;
      frames = 0;
      expSum = 0;
      expCount = 0;
      lastTsNs = 0;
    }

    private void onTexture(VideoFrame v) {
      checkThread();
      if (!running) {
        return;
      }
      final int rotation = frameOrientation();
      final TextureBufferImpl buffer = (TextureBufferImpl) v.getBuffer();
      // Front-camera frames are mirrored, and the sensor orientation is undone in the texture
      // matrix; the device-dependent rotation goes in the frame's rotation field instead.
      final VideoFrame modifiedFrame =
          new VideoFrame(CameraSession.createTextureBufferWithModifiedTransformMatrix(buffer,
                             /* mirror= */ frontFacing, -cameraOrientation),
              rotation, v.getTimestampNs());
      events.onFrameCaptured(Session.this, modifiedFrame);
      // Drops this method's reference to the wrapper frame after delivery.
      modifiedFrame.release();
    }

    /** Οπτική σταθεροποίηση (OIS) αν υπάρχει, αλλιώς ηλεκτρονική (EIS) αν υπάρχει. */
    private void chooseStabilization(CaptureRequest.Builder r) {
      int[] opt =
          chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
      // The key can be absent, which yields null. If neither stabilization mode is found, the
      // request keeps the template's values.
      if (opt != null) {
        for (int v : opt) {
          if (v == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
            r.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, v);
            // Whichever mode is chosen, the other is switched off explicitly, so OIS and EIS are
            // never both requested.
            r.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            return;
          }
        }
      }
      int[] vid =
          chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
      if (vid != null) {
        for (int v : vid) {
          if (v == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
            r.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, v);
            r.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
            return;
          }
        }
      }
    }

    /** Συνεχές autofocus για βίντεο, αν υποστηρίζεται. */
    private void chooseFocus(CaptureRequest.Builder r) {
      int[] af = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
      if (af != null) {
        for (int v : af) {
          // If continuous-video AF is not listed, CONTROL_AF_MODE stays as the template set it.
          if (v == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
            r.set(CaptureRequest.CONTROL_AF_MODE, v);
            return;
          }
        }
      }
    }

    @Override
    public void stop() {
      checkThread();
      if (!running) {
        return;
      }
      running = false;
      stopInternal();
    }

    /** Κλείνει session, surface και κάμερα, με αυτή τη σειρά. */
    private void stopInternal() {
      // Stopping the listener first means onTexture is no longer fed while the surface and camera
      // are released.
      surfaceTextureHelper.stopListening();
      if (captureSession != null) {
        captureSession.close();
        captureSession = null;
      }
      if (surface != null) {
        surface.release();
        surface = null;
      }
      if (cameraDevice != null) {
        cameraDevice.close();
        cameraDevice = null;
      }
    }

    private void reportError(String error) {
      checkThread();
      Log.e(TAG, "camera: " + error);
      // A failure before onConfigured has stored the session counts as a start failure and goes to
      // the creation callback. Later errors go to events instead, for example an onError after
      // streaming has begun.
      boolean startFailure = (captureSession == null) && running;
      running = false;
      stopInternal();
      if (startFailure) {
        callback.onFailure(FailureType.ERROR, error);
      } else {
        events.onCameraError(this, error);
      }
    }

    private int frameOrientation() {
      int rotation = CameraSession.getDeviceOrientation(applicationContext);
      if (!frontFacing) {
        // Back camera, device at 90 and sensor at 90: rotation becomes 270, and (90 + 270) % 360 =
        // 0. A front camera adds the device angle directly.
        rotation = 360 - rotation;
      }
      return (cameraOrientation + rotation) % 360;
    }

    private void checkThread() {
      if (Thread.currentThread() != cameraThreadHandler.getLooper().getThread()) {
        throw new IllegalStateException("Wrong thread");
      }
    }

    private final class StateCb extends CameraDevice.StateCallback {
      @Override
      public void onOpened(CameraDevice camera) {
        checkThread();
        cameraDevice = camera;
        // Sizes the texture buffers to the chosen format before the Surface wraps the
        // SurfaceTexture.
        surfaceTextureHelper.setTextureSize(captureFormat.width, captureFormat.height);
        surface = new Surface(surfaceTextureHelper.getSurfaceTexture());
        try {
          camera.createCaptureSession(
              Arrays.asList(surface), new SessionCb(), cameraThreadHandler);
        } catch (CameraAccessException e) {
          reportError("Failed to create capture session. " + e);
        }
      }

      @Override
      public void onDisconnected(CameraDevice camera) {
        checkThread();
        // Uses the same start-versus-running split as reportError, but reports a disconnect rather
        // than an error.
        boolean startFailure = (captureSession == null) && running;
        running = false;
        stopInternal();
        if (startFailure) {
          callback.onFailure(FailureType.DISCONNECTED, "Camera disconnected / evicted.");
        } else {
          events.onCameraDisconnected(Session.this);
        }
      }

      @Override
      public void onError(CameraDevice camera, int errorCode) {
        checkThread();
        reportError("Camera error " + errorCode);
      }

      @Override
      public void onClosed(CameraDevice camera) {
        checkThread();
        events.onCameraClosed(Session.this);
      }
    }

    private final class SessionCb extends CameraCaptureSession.StateCallback {
      @Override
      public void onConfigureFailed(CameraCaptureSession session) {
        checkThread();
        // The rejected session is closed here; captureSession is still null, so reportError treats
        // this as a start failure.
        session.close();
        reportError("Failed to configure capture session.");
      }

      @Override
      public void onConfigured(CameraCaptureSession session) {
        checkThread();
        captureSession = session;
        try {
          // TEMPLATE_RECORD asks for a request suited to steady video capture.
          request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
          request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
          // Keeping AE unlocked lets exposure follow the light, which the exposure and fps
          // measurement in ResultCb depend on.
          request.set(CaptureRequest.CONTROL_AE_LOCK, false);
          // σταθεροποίηση εικόνας (OIS/EIS) και συνεχές AF
          chooseStabilization(request);
          chooseFocus(request);
          request.addTarget(surface);
          // The first range follows owner.lowLight, so a new session of the same capturer starts
          // in the lighting state last measured.
          applyRange();
          surfaceTextureHelper.startListening((VideoFrame frame) -> onTexture(frame));
          // onDone comes only after the repeating request and frame listener are running.
          callback.onDone(Session.this);
        } catch (CameraAccessException | IllegalStateException e) {
          reportError("Failed to start capture request. " + e);
        }
      }
    }

    /**
     * Μετρά fps και μέση έκθεση ανά παράθυρο και, όταν το {@link CamFps} αλλάξει την κατάσταση
     * φωτισμού, εφαρμόζει το νέο fps range.
     */
    private final class ResultCb extends CameraCaptureSession.CaptureCallback {
      @Override
      public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r,
          TotalCaptureResult result) {
        // Without a low-light range there is nothing to switch to, so results are not measured.
        if (!running || lowRange == null) {
          return;
        }
        if (System.nanoTime() < settleUntilNs) {
          return; // βλ. applyRange — έως να σταθεροποιηθεί ο AE μετά την αλλαγή του εύρους
        }
        Long ts = result.get(CaptureResult.SENSOR_TIMESTAMP);
        // A missing timestamp, or one equal to the last counted one, is skipped so the same frame
        // is not counted twice.
        if (ts == null || ts == lastTsNs) {
          return;
        }
        Long exp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        lastTsNs = ts;
        if (windowStartNs == 0) {
          windowStartNs = ts;
          frames = 0;
          return; // πρώτο σημείο
        }
        // frames counts intervals after the seed result. For example, a seed plus 90 results over
        // 3.0 s gives 90 / 3 = 30 fps.
        frames++;
        if (exp != null && exp > 0) {
          expSum += exp;
          expCount++;
        }
        long dt = ts - windowStartNs;
        // 3000 ms × 1,000,000 = 3,000,000,000 ns, the minimum window length in sensor-timestamp
        // nanoseconds.
        if (dt < RESULT_INTERVAL_MS * 1_000_000L) {
          return;
        }
        double fps = frames * 1_000_000_000.0 / dt;
        // Mean exposure in nanoseconds; null when no result in the window reported a positive
        // exposure.
        Long avgExp = expCount > 0 ? expSum / expCount : null;
        boolean next = CamFps.INSTANCE.nextLowLight(owner.lowLight, fps, avgExp);
        // The window restarts even when the state is unchanged, so each decision uses only the
        // latest 3 seconds.
        windowStartNs = ts;
        frames = 0;
        expSum = 0;
        expCount = 0;
        if (next == owner.lowLight) {
          return;
        }
        // Set before applyRange so that currentRange returns the range for the new state.
        owner.lowLight = next;
        Log.i(TAG, "camera " + (next ? "χαμηλός φωτισμός" : "κανονικός φωτισμός")
            + " → εύρος " + currentRange() + " (μετρήθηκε " + String.format(Locale.ROOT, "%.1f", fps) + " fps, έκθεση "
            + (avgExp == null ? "?" : String.valueOf(avgExp / 1_000_000)) + " ms)");
        try {
          applyRange();
        } catch (CameraAccessException | IllegalStateException e) {
          // A failure is only logged; the session keeps running with its previous request.
          Log.w(TAG, "camera range: " + e);
        }
      }
    }
  }
}
