/*
 * Stand-in for the messaging engine's native bridge (libCoreWrapper). The real engine is a native
 * library that is not part of this project; this small JNI bridge implements the natives that the
 * app declares and hands every call to the Java side of the stand-in (standin.core.Engine), which
 * is compiled with the app so that it is found through the app's own class loader.
 * The video natives count frames and draw nothing.
 */
#include <jni.h>

static jclass engine_class(JNIEnv *env) {
    return (*env)->FindClass(env, "standin/core/Engine");
}

/* Blocks until the stand-in is told to close, then returns its code (>0 asks for a restart). */
JNIEXPORT jint JNICALL Java_com_belmedex_client_AppService_StartCore(JNIEnv *env, jobject self,
        jstring configPath, jstring language, jstring port, jstring androidInfo, jstring version,
        jstring versionCode, jstring androidVersion, jstring profileFolder, jstring deviceName,
        jobject serverNew, jboolean fg, jstring storeUrl) {
    jclass cls = engine_class(env);
    if (cls == NULL) return 0;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "start",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)I");
    if (m == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, cls, m, configPath, profileFolder, serverNew);
}

static int certificates = 0;

JNIEXPORT jint JNICALL Java_com_belmedex_client_AppService_addCertificate(JNIEnv *env, jobject self, jbyteArray der) {
    if (der != NULL && (*env)->GetArrayLength(env, der) > 0) certificates++;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belmedex_client_AppService_commitCertificates(JNIEnv *env, jobject self) {
    return certificates;
}

/* App -> engine: the three base64 strings go to the Java side as they are. */
JNIEXPORT void JNICALL Java_com_belmedex_client_ProxyServerNew_sendCommand(JNIEnv *env, jobject self,
        jstring target, jstring commandId, jstring json) {
    jclass cls = engine_class(env);
    if (cls == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "receive",
            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, m, self, target, commandId, json);
}

/* Video: frames are counted, nothing is drawn. */
static long self_frames = 0;
static long rendered = 0;

JNIEXPORT jint JNICALL Java_com_belmedex_client_activities_VideoCallActivity_sendSelfVideoFrame(JNIEnv *env, jobject self,
        jint mixerId, jint width, jint height, jint rotation, jbyteArray frame) {
    if (mixerId < 0 || frame == NULL) return 0;
    return (jint) ++self_frames;
}

JNIEXPORT jint JNICALL Java_com_belmedex_client_activities_VideoConferenceCallActivity_sendSelfVideoFrame(JNIEnv *env, jobject self,
        jint mixerId, jint width, jint height, jint orientation, jbyteArray frame) {
    if (mixerId < 0 || frame == NULL) return 0;
    return (jint) ++self_frames;
}

JNIEXPORT void JNICALL Java_com_belmedex_client_activities_VideoConferenceCallActivity_hideShowPeer(JNIEnv *env, jobject self,
        jint mixerId, jstring peer) {
}

JNIEXPORT void JNICALL Java_com_belmedex_client_widgets_VideoFramesRenderer_initRenderer(JNIEnv *env, jobject self, jboolean conference) {
    rendered = 0;
}

JNIEXPORT void JNICALL Java_com_belmedex_client_widgets_VideoFramesRenderer_deinitRenderer(JNIEnv *env, jobject self, jboolean conference) {
}

JNIEXPORT void JNICALL Java_com_belmedex_client_widgets_VideoFramesRenderer_resizeViewport(JNIEnv *env, jobject self,
        jboolean conference, jint width, jint height) {
}

JNIEXPORT void JNICALL Java_com_belmedex_client_widgets_VideoFramesRenderer_renderFrames(JNIEnv *env, jobject self,
        jboolean conference, jint mixerId, jboolean tablet) {
    rendered++;
}
