// Stand-in for the WebRTC engine (stubs/webrtc): the cameras of the host's CameraManager.
package livekit.org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import java.util.ArrayList;
import java.util.List;

public class Camera2Enumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Devices that give ranges in whole frames per second (tops under 1000) are scaled by 1000. */
    static int getFpsUnitFactor(Range<Integer>[] fpsRanges) {
        return fpsRanges.length == 0 || fpsRanges[0].getUpper() < 1000 ? 1000 : 1;
    }

    static List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> convertFramerates(Range<Integer>[] ranges, int unitFactor) {
        List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> out = new ArrayList<>();
        for (Range<Integer> r : ranges) out.add(new CameraEnumerationAndroid.CaptureFormat.FramerateRange(r.getLower() * unitFactor, r.getUpper() * unitFactor));
        return out;
    }

    /** The stand-in's cameras all capture these 16:9 sizes. */
    static List<Size> getSupportedSizes(CameraCharacteristics characteristics) {
        // The library reads these sizes from the camera's stream configuration map; this stub
        // ignores the characteristics and gives every camera the same four sizes.
        return List.of(new Size(1920, 1080), new Size(1280, 720), new Size(960, 540), new Size(640, 360));
    }
}
