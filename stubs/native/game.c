/*
 * Stand-in for a downloaded native game module (the real game library is built for Android and is
 * not rebuilt here). It implements the native methods the lobby declares so that they do not fail:
 * it keeps what the lobby sets, answers initGame and joinGame with gameToSystem messages once the
 * engine starts it (Cocos2dxActivity.nativeInit). What it is told otherwise has no effect on it.
 * Messages are {"MessageID": id, "Data": {...}} (sgt.o8app.main.MessageBuilder).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_PENDING 8
#define MESSAGE_SIZE 512

static char pending[MAX_PENDING][MESSAGE_SIZE];
static int pending_count = 0;
static int member_id = 0;

static void copy_string(JNIEnv *env, jstring value, char *out, size_t size) {
    const char *chars;
    out[0] = 0;
    if (value == NULL) return;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* A static String getter of a lobby class, e.g. the port handed on by GamePortDefenseManager. */
static void read_static(JNIEnv *env, const char *class_name, const char *method, char *out, size_t size) {
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID id;
    snprintf(out, size, "-1");
    if (cls == NULL) { (*env)->ExceptionClear(env); return; }
    id = (*env)->GetStaticMethodID(env, cls, method, "()Ljava/lang/String;");
    if (id == NULL) { (*env)->ExceptionClear(env); return; }
    copy_string(env, (jstring) (*env)->CallStaticObjectMethod(env, cls, id), out, size);
}

static void queue(int id, const char *data) {
    if (pending_count < MAX_PENDING)
        snprintf(pending[pending_count++], MESSAGE_SIZE, "{\"MessageID\":%d,\"Data\":%s}", id, data);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}

/* The engine has started the game: the queued answers go to the activity's gameToSystem. */
JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxActivity_nativeInit(JNIEnv *env, jobject activity) {
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), "gameToSystem", "(Ljava/lang/String;)V");
    int i;
    if (id == NULL) { (*env)->ExceptionClear(env); return; }
    for (i = 0; i < pending_count; i++) {
        (*env)->CallVoidMethod(env, activity, id, (*env)->NewStringUTF(env, pending[i]));
        if ((*env)->ExceptionCheck(env)) return;
    }
    pending_count = 0;
}

JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameMenuFragment_setConfig(JNIEnv *env, jclass cls, jstring value) {
}

JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameMenuFragment_initGame(JNIEnv *env, jclass cls, jint game_id, jint group_id,
        jstring key, jint port, jstring path, jstring address, jstring name, jstring encryption_key) {
    char log[MESSAGE_SIZE], game_name[128];
    copy_string(env, name, game_name, sizeof game_name);
    pending_count = 0;
    snprintf(log, sizeof log, "{\"GameLog\":\"init game %d group %d (%s)\"}", (int) game_id, (int) group_id, game_name);
    queue(6, log);
}

JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameMenuFragment_initMember(JNIEnv *env, jclass cls, jint id, jint vip_level,
        jint kind, jstring member_key) {
    member_id = id;
}

/* Joining asks the lobby for the game's flags (message 3), after logging the connection handed on. */
JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameMenuFragment_joinGame(JNIEnv *env, jclass cls, jint join_type, jint seat) {
    char log[MESSAGE_SIZE], port[32], auth_key[128], ip[64];
    read_static(env, "sgt/communication/socket/GamePortDefenseManager", "getPort", port, sizeof port);
    read_static(env, "sgt/communication/socket/AuthKeyAndIPManager", "getAuthKey", auth_key, sizeof auth_key);
    read_static(env, "sgt/communication/socket/AuthKeyAndIPManager", "getIp", ip, sizeof ip);
    snprintf(log, sizeof log, "{\"GameLog\":\"member %d join %d seat %d ip %s port %s key %s\"}",
             member_id, (int) join_type, (int) seat, ip, port, auth_key);
    queue(6, log);
    queue(3, "{}");
}

JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameActivity_finishGame(JNIEnv *env, jobject activity) {
    pending_count = 0;
}

JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameActivity_setDialogResponse(JNIEnv *env, jobject activity, jint dialog, jint button) {
}

JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameActivity_stopAutoPlay(JNIEnv *env, jobject activity) {
}

JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameActivity_systemToGame(JNIEnv *env, jobject activity, jstring message) {
}
