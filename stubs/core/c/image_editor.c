/*
 * Stand-in for the image editor's native library (libimageeditor), which is not part of this
 * project and can't be had. It implements the natives of com.belmedex.client.ImageNativeEditor:
 * rotateImage really turns the bitmap's pixels by a multiple of 90 degrees (clockwise for a
 * positive angle, as android.graphics.Matrix does) and returns a new ARGB_8888 bitmap; the memory
 * estimates are the bytes of the pixel buffers such a rotation holds; the temporary folder is
 * kept. The file-buffer flag only changes the estimate: the rotation is done in memory either way.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char temporary_dir[4096];

static jint clamp(long long bytes) {
    return bytes > 0x7fffffffLL ? 0x7fffffff : (jint) bytes;
}

/* The source and the rotated pixels, both in memory. */
JNIEXPORT jint JNICALL Java_com_belmedex_client_ImageNativeEditor_getMemoryUsageForImageRotateWithoutFileBuffer(
        JNIEnv *env, jclass cls, jint width, jint height) {
    return clamp(2LL * 4 * width * height);
}

/* One pixel buffer in memory, the other staged in a file. */
JNIEXPORT jint JNICALL Java_com_belmedex_client_ImageNativeEditor_getMemoryUsageForImageRotateWithFileBuffer(
        JNIEnv *env, jclass cls, jint width, jint height) {
    return clamp(4LL * width * height);
}

JNIEXPORT void JNICALL Java_com_belmedex_client_ImageNativeEditor_setTemporaryDir(JNIEnv *env, jclass cls,
        jstring dir) {
    if (dir == NULL) {
        temporary_dir[0] = 0;
        return;
    }
    const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
    strncpy(temporary_dir, s, sizeof(temporary_dir) - 1);
    temporary_dir[sizeof(temporary_dir) - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, dir, s);
}

/* Returns the bitmap turned by degree (a multiple of 90), or null. */
JNIEXPORT jobject JNICALL Java_com_belmedex_client_ImageNativeEditor_rotateImage(JNIEnv *env, jclass cls,
        jobject img, jint degree, jboolean useFileBuffer) {
    if (img == NULL || degree % 90 != 0) {
        return NULL;
    }
    int turns = ((degree / 90) % 4 + 4) % 4;
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jint w = (*env)->CallIntMethod(env, img, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, img, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    if (w <= 0 || h <= 0) {
        return NULL;
    }
    jintArray src = (*env)->NewIntArray(env, w * h);
    if (src == NULL) {
        return NULL;
    }
    (*env)->CallVoidMethod(env, img, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
            src, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jint *in = (*env)->GetIntArrayElements(env, src, NULL);
    jint *out = malloc(sizeof(jint) * (size_t) w * h);
    if (out == NULL) {
        (*env)->ReleaseIntArrayElements(env, src, in, JNI_ABORT);
        return NULL;
    }
    int ow = (turns % 2) ? h : w;
    int oh = (turns % 2) ? w : h;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int nx, ny;
            switch (turns) {
                case 1: nx = h - 1 - y; ny = x; break;          /* 90 clockwise */
                case 2: nx = w - 1 - x; ny = h - 1 - y; break;  /* 180 */
                case 3: nx = y; ny = w - 1 - x; break;          /* 270 clockwise */
                default: nx = x; ny = y; break;
            }
            out[ny * ow + nx] = in[y * w + x];
        }
    }
    (*env)->ReleaseIntArrayElements(env, src, in, JNI_ABORT);
    jintArray dst = (*env)->NewIntArray(env, w * h);
    if (dst == NULL) {
        free(out);
        return NULL;
    }
    (*env)->SetIntArrayRegion(env, dst, 0, w * h, out);
    free(out);
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, configClass,
            (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, create, dst, ow, oh, argb);
}
