/*
 * Stand-in for the native library that holds AssetLoader.enableNative: the real library is not
 * served by any registry. It resolves the static callbacks that the native side calls back into;
 * a missing one leaves NoSuchMethodError pending for the Java caller.
 */
#include <jni.h>

static const char *const callbacks[][2] = {
    {"findNearestVersion", "(Ljava/lang/String;II)I"},
    {"readAssetBytes", "(Ljava/lang/String;)[B"},
    {"getAssetSize", "(Ljava/lang/String;)I"},
};

static jmethodID callback_ids[3];

JNIEXPORT void JNICALL Java_app_assets_AssetLoader_enableNative(JNIEnv *env, jclass cls)
{
    for (int i = 0; i < 3; i++) {
        callback_ids[i] = (*env)->GetStaticMethodID(env, cls, callbacks[i][0], callbacks[i][1]);
        if (callback_ids[i] == NULL)
            return;
    }
}
