/* Stand-in for the native detection engine, which can't be had. It reads no image: each target of the
 * started type is seen face-on in the middle of the view, at the distance where its width fills it. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define API(name) JNICALL Java_com_rennoro_augmentedvision_NativeAugmentedVisionApi_##name

typedef struct { int index; float width; } Target;
typedef struct { int n; Target *t; } Targets;

/* by detection type: 0 markers, 1 framed images, 2 natural images */
static Targets targets[3];
static int detectionType, markerType, filterStrength;
static double fovx;

static void add(Targets *l, int index, float width) {
    l->t = realloc(l->t, (l->n + 1) * sizeof(Target));
    l->t[l->n++] = (Target) {index, width};
}

static void clear(Targets *l) {
    free(l->t);
    l->t = NULL;
    l->n = 0;
}

void API(Start)(JNIEnv *env, jclass c, jint type, jint w, jint h, jboolean frontal, jdouble fov, jboolean hq) {
    detectionType = type;
    fovx = fov;
}

void API(MarkerSetActiveIndices)(JNIEnv *env, jclass c, jintArray indices, jfloatArray widths) {
    jsize n = (*env)->GetArrayLength(env, indices);
    jint i[n];
    jfloat w[n];
    (*env)->GetIntArrayRegion(env, indices, 0, n, i);
    (*env)->GetFloatArrayRegion(env, widths, 0, n, w);
    clear(&targets[0]);
    for (jsize k = 0; k < n; k++)
        add(&targets[0], i[k], w[k]);
}

void API(FramedImageAddTarget)(JNIEnv *env, jclass c, jbyteArray image, jfloat width) {
    add(&targets[1], targets[1].n, width);
}

void API(NaturalImageAddTarget)(JNIEnv *env, jclass c, jbyteArray image, jfloat width) {
    add(&targets[2], targets[2].n, width);
}

jint API(Detect)(JNIEnv *env, jclass c, jbyteArray frame, jfloatArray poses, jintArray indices) {
    Targets *l = &targets[detectionType];
    jsize n = (*env)->GetArrayLength(env, indices);
    if (l->n < n)
        n = l->n;
    for (jsize k = 0; k < n; k++) {
        jfloat pose[6] = {0, 0, 0, 0, 0, l->t[k].width / (2 * tan(fovx / 2))};
        (*env)->SetFloatArrayRegion(env, poses, k * 6, 6, pose);
        (*env)->SetIntArrayRegion(env, indices, k, 1, &l->t[k].index);
    }
    return n;
}

void API(SetMarkerType)(JNIEnv *env, jclass c, jint type) {
    markerType = type;
}

void API(SetFilterStrength)(JNIEnv *env, jclass c, jint strength) {
    filterStrength = strength;
}

void API(Release)(JNIEnv *env, jclass c) {
    for (int k = 0; k < 3; k++)
        clear(&targets[k]);
}
