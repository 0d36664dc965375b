/*
 * Binds Java to the native engine: CameraFrameGrabber calls Start with the preview size, Detect
 * once per frame, and Release at the end.
 */
package com.rennoro.augmentedvision;

// JNI binding of the native detection engine, the library augmentedvision.
public class NativeAugmentedVisionApi {
    static {
        // Runs once, on first use of the class; a missing library makes that use throw
        // UnsatisfiedLinkError.
        System.loadLibrary("augmentedvision");
    }

    public static native void Start(int detectionType, int width, int height, boolean isFrontal, double fovx_rd, boolean highQuality);

    public static native void MarkerSetActiveIndices(int[] indices, float[] widths);

    public static native void FramedImageAddTarget(byte[] image, float width);

    public static native void NaturalImageAddTarget(byte[] image, float width);

    // Fills a pose of 6 floats and the target index of each object; returns how many were detected.
    public static native int Detect(byte[] frame, float[] poses, int[] indices);

    public static native void SetMarkerType(int type);

    public static native void SetFilterStrength(int strength);

    public static native void Release();
}
