package com.rennoro.augmentedvision;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.ByteBuffer;

public class AugmentedVisionPlugin extends UnityPlayerActivity {
    private static final String LOGTAG = AugmentedVisionPlugin.class.getName();

    private static Camera camera;
    private static Camera.Parameters parameters;
    private int frameCount = 0;
    private boolean mInitialized = false;


    private CameraFrameGrabber mCameraFrameGrabber;
    private static int sNbMaxObjects = 20;
    private float[][] mCurrentFramePoses = new float[sNbMaxObjects][6];
    private int[] mMarkerIndices = new int[sNbMaxObjects];
    /**
     * -1 means no detection has run yet, so before the first detect call every non-negative index
     * is rejected below.
     */
    int mNbDetectedObjects = -1;

    public static void launchActivity(Activity root) {
        Log.d(LOGTAG, "launchActivity AugmentedVisionPlugin called!");
        Intent intent = new Intent(root, AugmentedVisionPlugin.class);
        root.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOGTAG, "onCreate called!");

    }

    // Start the Camera used for Marker/Framed Images/Natural image detection
    // In: detection type (0 Marker / 1 FramedImage / 2 NaturalImage), the camera mode (0: 320x240, 2: 1280x720, otherwise 640x480), whether the frontal camera is used, the camera field of view and if we are in High Quality Mode.
    public void rennoroStartCameraAndInitialize(int detectiontype, int cameraMode, boolean isFrontal, double fovx_rd, boolean highQuality) {
        Log.d(LOGTAG, "Enter StartCameraAndInitialize function!");

        mCameraFrameGrabber = new CameraFrameGrabber();
        if (cameraMode==0)
            mCameraFrameGrabber.startPreview(detectiontype, 320, 240, isFrontal,fovx_rd,highQuality);
        else if (cameraMode==2)
            mCameraFrameGrabber.startPreview(detectiontype, 1280, 720, isFrontal,fovx_rd, highQuality);
        else
            mCameraFrameGrabber.startPreview(detectiontype, 640, 480, isFrontal,fovx_rd, highQuality);

        mInitialized = true;
    }

    public void rennoroMarkerStartCameraAndInitialize(int cameraMode, boolean isFrontal, double fovx_rd, boolean highQuality){
        rennoroStartCameraAndInitialize(0,cameraMode, isFrontal, fovx_rd, highQuality);
    }

    public void rennoroFramedImageStartCameraAndInitialize(int cameraMode, boolean isFrontal, double fovx_rd, boolean highQuality){
        rennoroStartCameraAndInitialize(1,cameraMode, isFrontal, fovx_rd, highQuality);
    }

    public void rennoroNaturalImageStartCameraAndInitialize(int cameraMode, boolean isFrontal, double fovx_rd, boolean highQuality){
        rennoroStartCameraAndInitialize(2,cameraMode, isFrontal, fovx_rd, highQuality);
    }

    // Set a list of Active Markers/Framed Images/Natural Images and their width
    // In: Array of Targets Idx, Array of Targets Width
    public void rennoroMarkerSetActiveIndices(int[] activeIndices, float[] markersWidth) {
        NativeAugmentedVisionApi.MarkerSetActiveIndices(activeIndices, markersWidth);}

    // Add a FramedImage Target
    // In: The framed image byte array, the Marker Width
    public void rennoroFramedImageAddTarget(byte[] image, float markerWidth) {
        NativeAugmentedVisionApi.FramedImageAddTarget(image, markerWidth);
        Log.d(LOGTAG, "Target Added!");}


    // Add a Natural Image Target
    // In: The natural image byte array, the reference width
    public void rennoroNaturalImageAddTarget(byte[] image, float markerWidth) {
        NativeAugmentedVisionApi.NaturalImageAddTarget(image, markerWidth);
        Log.d(LOGTAG, "Target Added!");
    }

    // Pause or resume the Detection
    // In: whether to pause
    public void rennoroPause(boolean pause) {
        if (mCameraFrameGrabber != null) {
            mCameraFrameGrabber.pausePreview(pause);
        }
    }

    // Release the Detection and the Camera used for Augmented Vision
    public void rennoroRelease() {
        // Must follow a start call, since mCameraFrameGrabber is null before that and this call
        // has no null check.
        mCameraFrameGrabber.releasePreview();
    }

    // Update textures from camera and update marker pose matrices.
    public float[] rennoroAugmentedVisionDetect(int textureID_ptr, int uvTextureID_ptr) {
        // Both conditions are needed: the grabber exists from the start of initialization, but
        // mInitialized is set only after startPreview returns.
        if (mCameraFrameGrabber != null && mInitialized) {
            frameCount++;
            //***********************************************
            //************* Update Textures *****************
            int pWidth = mCameraFrameGrabber.getCameraPreviewWidth();
            int pHeight = mCameraFrameGrabber.getCameraPreviewHeight();
            // A zero size means the grabber has no preview dimensions yet, so no upload is done
            // this frame.
            if (pWidth != 0 && pHeight != 0) {
                ByteBuffer frameYUV = mCameraFrameGrabber.getPtrByteBufferYUV();
                if (frameYUV != null) {
                    // luminance plane
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID_ptr);
                    // The default minification filter expects mipmaps, which are never built;
                    // without NEAREST the texture is incomplete and samples as black.
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pWidth, pHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frameYUV);
                    // chrominance plane, uploaded as half-size two-channel texture
                    frameYUV.position(pWidth * pHeight);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTextureID_ptr);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                    // For 640x480 the luminance plane is 307200 bytes, and this texture is 320x240
                    // with two bytes per texel, 153600 bytes.
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST); GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, pWidth/2, pHeight/2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, frameYUV);
                    // The GL upload reads from the buffer's current position, so it is rewound
                    // here; otherwise the next frame's luminance upload would start inside the
                    // chroma data.
                    frameYUV.position(0);
                }
            }

            // These arrays replace the ones allocated in the fields on every call, so the
            // sNbMaxObjects sizing matters only before the first detection.
            mCurrentFramePoses = mCameraFrameGrabber.getCurrentPoses();
            mNbDetectedObjects = mCameraFrameGrabber.getDetectionNumber();
            mMarkerIndices = mCameraFrameGrabber.getMarkerIndices();
            return mCameraFrameGrabber.getCurrentPose();
        }
        // When the grabber was never started, callers still get a non-null seven-element array,
        // with every entry zero.
        return new float[7];
    }

    public int rennoroGetDetectedNumber(){return mNbDetectedObjects;}

    public float[] rennoroGetPose(int idx){
        // Only the upper bound is checked; an index below the count must also be non-negative to
        // be valid.
        if(idx >= mNbDetectedObjects) { return null;}
        else{return mCurrentFramePoses[idx];}
    }
    public int rennoroGetDetectedTargetIdx(int idx){
        if(idx >= mNbDetectedObjects) { return -1;}
        else{return mMarkerIndices[idx];}
    }

    // Set the RGB texture
    // In: the RGB texture
    public void rennoroSetGLTextureID_RBG(int rgbTextureID_ptr) {

        //***********************************************
        //************* Update Textures *****************
        frameCount++;
        // Unlike detect, this does not check mInitialized or null, so it must only run after a
        // start call.
        int pWidth = mCameraFrameGrabber.getCameraPreviewWidth();
        int pHeight = mCameraFrameGrabber.getCameraPreviewHeight();
        if (pWidth != 0 && pHeight != 0) {
            ByteBuffer frameRGBA = mCameraFrameGrabber.getPtrByteBufferRGBA();
            if (frameRGBA != null) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTextureID_ptr);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                // RGBA needs four bytes per pixel, so a 640x480 preview must provide 1228800
                // bytes.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, pWidth, pHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameRGBA);
            }
        }
    }

    // Set the Marker type used for marker detection
    public void rennoroMarkerSetMarkerType(int codeType) {mCameraFrameGrabber.setMarkerType(codeType);}

    // Set the Detection filter strength
    public void rennoroSetFilterStrength(int strength) { mCameraFrameGrabber.setFilterStrength(strength); }


}
