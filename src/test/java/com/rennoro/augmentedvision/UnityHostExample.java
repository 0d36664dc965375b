/*
 * Acts as the game host: registers a back and a front camera, starts marker mode on the back one
 * and sets two markers. It then feeds three blank 640x480 frames, printing each detect result and
 * every detected target's index and pose, and releases the plug-in. It asserts nothing; its output
 * is only printed.
 */
package com.rennoro.augmentedvision;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

// Does the game's part: Android starts the plug-in, the game's scripts call its rennoro* methods.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // back, then front
            ShadowCamera.addCameraInfo(id, info);
        }
        AugmentedVisionPlugin plugin = Robolectric.setupActivity(AugmentedVisionPlugin.class);
        plugin.rennoroMarkerStartCameraAndInitialize(1, false, 1, true);
        plugin.rennoroMarkerSetActiveIndices(new int[] {4, 9}, new float[] {0.1f, 0.2f});
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(plugin, "mCameraFrameGrabber"), "mCamera");
        // Each injected frame runs detection before the results are read.
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            System.out.println("detect " + Arrays.toString(plugin.rennoroAugmentedVisionDetect(1, 2)));
            // Only indices below the detected count give a target and a pose.
            for (int i = 0; i < plugin.rennoroGetDetectedNumber(); i++)
                System.out.println("target " + plugin.rennoroGetDetectedTargetIdx(i) + " pose " + Arrays.toString(plugin.rennoroGetPose(i)));
        }
        plugin.rennoroRelease();
    }
}
