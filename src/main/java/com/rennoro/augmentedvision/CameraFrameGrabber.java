/*
 * Feeds camera preview frames to the native detector and keeps the last results. startPreview
 * opens the camera, fixes its size, starts the engine and registers this object as the preview
 * callback. Each frame is copied into a direct NV21 buffer and passed to Detect, and the results
 * are copied out for the getters. RGBA is built only when asked, from the last copied frame.
 * releasePreview ends the session, stopping callbacks before it frees the camera and the engine.
 */
package com.rennoro.augmentedvision;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

// Opens the camera, copies each NV21 preview frame and runs the detection on it; converts it to RGBA on request.
public class CameraFrameGrabber implements Camera.PreviewCallback {
    /**
     * Capacity of the scratch arrays given to Detect: 20 objects of 6 pose floats, so 120 floats.
     */
    private static final int sNbMaxObjects = 20;

    private Camera mCamera;
    private int mWidth;
    private int mHeight;
    private ByteBuffer mFrameYUV;
    private ByteBuffer mFrameRGBA;
    private final float[] mPoseData = new float[sNbMaxObjects * 6];
    private final int[] mIndexData = new int[sNbMaxObjects];
    private float[][] mCurrentPoses = new float[0][];
    private int[] mMarkerIndices = new int[0];

    public void startPreview(int detectionType, int width, int height, boolean isFrontal, double fovx_rd, boolean highQuality) {
        int facing = isFrontal ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Opens the first camera whose facing matches; the loop stops once one is open, and opens
        // nothing if mCamera is already set.
        for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                mCamera = Camera.open(i);
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(width, height);
        mCamera.setParameters(parameters);
        // The size is read back from the camera rather than taken from the request, and the engine
        // and buffers use it.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mWidth = size.width;
        mHeight = size.height;
        NativeAugmentedVisionApi.Start(detectionType, mWidth, mHeight, isFrontal, fovx_rd, highQuality);
        try {
            mCamera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        pausePreview(false);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mFrameYUV == null) {
            // Allocated once, on the first frame: the YUV buffer from that frame's length (460800
            // for 640x480 NV21), the RGBA buffer at 4 bytes per pixel.
            mFrameYUV = ByteBuffer.allocateDirect(data.length);
            mFrameRGBA = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        }
        mFrameYUV.put(data).position(0);
        int n = NativeAugmentedVisionApi.Detect(data, mPoseData, mIndexData);
        float[][] poses = new float[n][];
        // Each object gets its own 6-float copy, e.g. object 1 is mPoseData[6..12); the scratch
        // arrays are overwritten by the next Detect, so the copies keep this frame's values.
        for (int i = 0; i < n; i++)
            poses[i] = Arrays.copyOfRange(mPoseData, i * 6, i * 6 + 6);
        mCurrentPoses = poses;
        mMarkerIndices = Arrays.copyOf(mIndexData, n);
    }

    /**
     * Rounds, then bounds to 0..255; the cast stores 255 as the signed byte -1.
     */
    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    public void pausePreview(boolean pause) {
        // Frames stop before the callback is dropped, and on resume the callback is set before
        // frames start, so no frame arrives without a handler.
        if (pause) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
        } else {
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
    }

    public void releasePreview() {
        pausePreview(true);
        mCamera.release();
        NativeAugmentedVisionApi.Release();
    }

    public int getCameraPreviewWidth() { return mWidth; }

    public int getCameraPreviewHeight() { return mHeight; }

    public ByteBuffer getPtrByteBufferYUV() { return mFrameYUV; }

    public ByteBuffer getPtrByteBufferRGBA() {
        if (mFrameYUV == null)
            return null;
        // NV21 holds w×h luma bytes, then one V,U pair per 2×2 block, hence chroma row y/2 and
        // column x&~1. At 320x240, Y 250, V 72, U −78 gives R 351→255, G ≈225, B ≈112.
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int lum = mFrameYUV.get(y * mWidth + x) & 0xff;
                int vu = mWidth * mHeight + (y / 2) * mWidth + (x & ~1);
                int v = (mFrameYUV.get(vu) & 0xff) - 128;
                int u = (mFrameYUV.get(vu + 1) & 0xff) - 128;
                mFrameRGBA.put(clamp(lum + 1.402 * v)).put(clamp(lum - 0.344 * u - 0.714 * v))
                        .put(clamp(lum + 1.772 * u)).put((byte) 255);
            }
        }
        return mFrameRGBA.position(0);
    }

    public int getDetectionNumber() { return mMarkerIndices.length; }

    public float[][] getCurrentPoses() { return mCurrentPoses; }

    public int[] getMarkerIndices() { return mMarkerIndices; }

    /**
     * The count, then the first object's pose; with no detection, 0 followed by six zeros.
     */
    public float[] getCurrentPose() {
        float[] pose = new float[7];
        pose[0] = mCurrentPoses.length;
        if (mCurrentPoses.length > 0)
            System.arraycopy(mCurrentPoses[0], 0, pose, 1, 6);
        return pose;
    }

    public void setMarkerType(int codeType) { NativeAugmentedVisionApi.SetMarkerType(codeType); }

    public void setFilterStrength(int strength) { NativeAugmentedVisionApi.SetFilterStrength(strength); }
}
