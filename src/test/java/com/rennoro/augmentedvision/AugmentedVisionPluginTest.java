/*
 * Drives the plug-in activity under Robolectric with two shadow cameras, back at id 0 and front at
 * id 1, and a GL shadow that logs texture uploads. Frames are injected through the shadow camera's
 * preview callback, and results are read through the rennoro* methods. Each test gets a new
 * activity, a released engine and an empty upload log.
 */
package com.rennoro.augmentedvision;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLES20;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.nio.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AugmentedVisionPluginTest.ShadowGL.class)
public class AugmentedVisionPluginTest {
    private static final double FOV = Math.PI / 2; // a width w fills the view at w / 2
    private AugmentedVisionPlugin plugin;

    @Implements(GLES20.class)
    public static class ShadowGL {
        /**
         * Static, so it outlives a test; setUp clears it. Each entry is width x height and the
         * buffer position at upload time, and pixels keeps the last buffer for reading back.
         */
        static final List<String> uploads = new ArrayList<>();
        static ByteBuffer pixels;

        @Implementation
        protected static void glTexImage2D(int t, int l, int i, int width, int height, int b, int f, int type, Buffer data) {
            uploads.add(width + "x" + height + "@" + data.position());
            pixels = (ByteBuffer) data;
        }
    }

    @Before
    public void setUp() {
        // facing = id works because Android's back constant is 0 and front is 1.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        plugin = Robolectric.setupActivity(AugmentedVisionPlugin.class);
        // Resets the native engine so state from an earlier test does not leak in.
        NativeAugmentedVisionApi.Release();
        ShadowGL.uploads.clear();
    }

    private Camera camera() {
        // Reads private fields by name; renaming either breaks these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(plugin, "mCameraFrameGrabber"), "mCamera");
    }

    private float[] detect() {
        // 460800 = 640 × 480 × 3/2, one NV21 frame at the 640x480 size of mode 1.
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        return plugin.rennoroAugmentedVisionDetect(1, 2);
    }

    private void startMarkers() {
        plugin.rennoroMarkerStartCameraAndInitialize(1, false, FOV, false);
        plugin.rennoroMarkerSetActiveIndices(new int[] {3, 7}, new float[] {1, 2});
    }

    @Test
    public void launchActivityStartsThePlugin() {
        Activity root = Robolectric.setupActivity(Activity.class);
        AugmentedVisionPlugin.launchActivity(root);
        assertFalse(Robolectric.buildActivity(AugmentedVisionPlugin.class, shadowOf(root).getNextStartedActivity()).setup().get().isFinishing());
    }

    @Test
    public void activeMarkersAreDetectedAndUploaded() {
        startMarkers();
        plugin.rennoroMarkerSetMarkerType(2);
        plugin.rennoroSetFilterStrength(5);
        // Count 2, then the first pose; its last value is width/2 at this FOV, so marker width 1
        // gives 0.5.
        assertArrayEquals(new float[] {2, 0, 0, 0, 0, 0, 0.5f}, detect(), 0);
        // Luma goes up as 640x480 from byte 0, and chroma as 320x240 from byte 307200 = 640 × 480,
        // where the VU plane starts.
        assertEquals(List.of("640x480@0", "320x240@307200"), ShadowGL.uploads);
        assertEquals(2, plugin.rennoroGetDetectedNumber());
        assertEquals(1, plugin.rennoroGetPose(1)[5], 0);
        assertEquals(7, plugin.rennoroGetDetectedTargetIdx(1));
        // Index 2 is past the two detections, so null and -1 come back.
        assertNull(plugin.rennoroGetPose(2));
        assertEquals(-1, plugin.rennoroGetDetectedTargetIdx(2));
    }

    @Test
    public void imageTargetsAreDetectedInTheOrderAdded() {
        plugin.rennoroFramedImageStartCameraAndInitialize(1, false, FOV, false);
        plugin.rennoroFramedImageAddTarget(new byte[1], 1);
        plugin.rennoroFramedImageAddTarget(new byte[1], 3);
        plugin.rennoroNaturalImageAddTarget(new byte[1], 4);
        // Only the two framed targets count in framed mode; the second, width 3, sits at 1.5.
        assertEquals(2, detect()[0], 0);
        assertEquals(1.5f, plugin.rennoroGetPose(1)[5], 0);
        assertEquals(1, plugin.rennoroGetDetectedTargetIdx(1));
        plugin.rennoroNaturalImageStartCameraAndInitialize(1, false, FOV, false);
        // Restarting in natural mode detects only the natural target, width 4 → 2.
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 0, 2}, detect(), 0);
    }

    @Test
    public void releaseFreesTheCameraAndForgetsTargets() {
        plugin.rennoroFramedImageStartCameraAndInitialize(1, false, FOV, false);
        plugin.rennoroFramedImageAddTarget(new byte[1], 1);
        Camera released = camera();
        plugin.rennoroRelease();
        assertTrue(shadowOf(released).isReleased());
        plugin.rennoroFramedImageStartCameraAndInitialize(1, false, FOV, false);
        assertEquals(0, detect()[0], 0);
    }

    @Test
    public void noDetectionBeforeStartOrWhilePaused() {
        assertArrayEquals(new float[7], plugin.rennoroAugmentedVisionDetect(1, 2), 0);
        startMarkers();
        // Pausing before any frame clears the callback, so the injected frame yields no detection;
        // resuming brings both markers back.
        plugin.rennoroPause(true);
        assertEquals(0, detect()[0], 0);
        plugin.rennoroPause(false);
        assertEquals(2, detect()[0], 0);
    }

    @Test
    public void rgbTextureHoldsTheConvertedFrame() {
        plugin.rennoroMarkerStartCameraAndInitialize(0, false, FOV, false);
        // 115200 = 320 × 240 × 3/2 for mode 0, with chroma from byte 76800.
        byte[] nv21 = new byte[115200];
        nv21[0] = (byte) 250; // Y of the first two pixels, then their V and U
        nv21[1] = 30;
        nv21[76800] = (byte) 200;
        nv21[76801] = 50;
        shadowOf(camera()).invokePreviewCallback(nv21);
        plugin.rennoroSetGLTextureID_RBG(3);
        assertEquals(List.of("320x240@0"), ShadowGL.uploads);
        byte[] rgba = new byte[8];
        ShadowGL.pixels.get(rgba);
        // The second pixel shares the V,U pair: Y 30 gives R 131, G 5, B 0; alpha 255 reads back
        // as -1.
        assertArrayEquals(new byte[] {(byte) 255, (byte) 225, 112, -1, (byte) 131, 5, 0, -1}, rgba);
    }

    @Test
    public void cameraModesGiveTheirSizesAndTheFrontCameraWhenAsked() {
        for (int[] mode : new int[][] {{0, 320, 240}, {2, 1280, 720}, {5, 640, 480}}) {
            plugin.rennoroMarkerStartCameraAndInitialize(mode[0], true, FOV, false);
            Camera.Size size = camera().getParameters().getPreviewSize();
            assertEquals(mode[1] + "x" + mode[2], size.width + "x" + size.height);
            // Id 1 is the front camera registered in setUp.
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            plugin.rennoroRelease();
        }
    }
}
