/*
 * Stand-in for a downloaded native game module (the real game library is built for Android and is
 * not rebuilt here). It implements the native methods the lobby declares so that they do not fail:
 * it keeps what the lobby sets, answers initGame and joinGame with gameToSystem messages once the
 * engine starts it (Cocos2dxActivity.nativeInit). Joined, it asks the lobby for the game's flags (3),
 * the battery reports (1000) and the member's credit (1001). Once the credit covers its bet, it
 * closes the connecting progress (getDialogResponse), reports the load finished (loadFin) and plays
 * one round on the game server the lobby handed on (initGame's address, port and path; a form post
 * of the member key, room and bet, HTTP/1.0), logs the result (6) and hands the lobby the server's
 * reconnect id (1009). The back key (the engine's nativeKeyEvent) leaves the room on the server (Leave=1;
 * once it answers, the reconnect id is cleared) and then the game, for the lobby's game tab (1: PageIndex 3,
 * ExitGame), and so does the lobby's finishGame. What it is told otherwise has no effect on it.
 * Messages are {"MessageID": id, "Data": {...}} (sgt.o8app.main.MessageBuilder).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define MAX_PENDING 8
#define MESSAGE_SIZE 512
#define BET 100

static char pending[MAX_PENDING][MESSAGE_SIZE];
static int pending_count = 0;
static int member_id = 0;
static int game = 0, group = 0, server_port = 0, played = 0;
static char server_address[64], server_path[128], member_key[128];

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

/* The number after "key": in a message, 0 when it has none. */
static double number(const char *message, const char *key) {
    char pattern[64];
    const char *at;
    snprintf(pattern, sizeof pattern, "\"%s\":", key);
    at = strstr(message, pattern);
    return at == NULL ? 0 : atof(at + strlen(pattern));
}

/* The text after "key":" in a message up to its closing quote, empty when it has none. */
static void text_of(const char *message, const char *key, char *out, size_t size) {
    char pattern[64];
    const char *at;
    size_t length;
    snprintf(pattern, sizeof pattern, "\"%s\":\"", key);
    at = strstr(message, pattern);
    out[0] = 0;
    if (at == NULL) return;
    at += strlen(pattern);
    length = strcspn(at, "\"");
    snprintf(out, size, "%.*s", (int) (length < size ? length : size - 1), at);
}

static void to_game(JNIEnv *env, jobject activity, const char *message) {
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), "gameToSystem", "(Ljava/lang/String;)V");
    if (id == NULL) { (*env)->ExceptionClear(env); return; }
    (*env)->CallVoidMethod(env, activity, id, (*env)->NewStringUTF(env, message));
}

/* A form post to the game server (a round, or leaving): the reply's body (JSON) into out, empty when the server can't be reached. */
static void post_to_server(const char *body, char *out, size_t size) {
    char request[1024], reply[2048];
    struct sockaddr_in address;
    int sock = socket(AF_INET, SOCK_STREAM, 0), length = 0, got;
    char *start;
    out[0] = 0;
    memset(&address, 0, sizeof address);
    address.sin_family = AF_INET;
    address.sin_port = htons((unsigned short) server_port);
    inet_pton(AF_INET, server_address, &address.sin_addr);
    if (sock < 0 || connect(sock, (struct sockaddr *) &address, sizeof address) != 0) {
        if (sock >= 0) close(sock);
        return;
    }
    snprintf(request, sizeof request, "POST %s HTTP/1.0\r\nHost: %s\r\nContent-Type: application/x-www-form-urlencoded\r\n"
             "Content-Length: %d\r\n\r\n%s", server_path, server_address, (int) strlen(body), body);
    write(sock, request, strlen(request));
    while (length < (int) sizeof reply - 1 && (got = read(sock, reply + length, sizeof reply - 1 - length)) > 0) {
        length += got;
    }
    close(sock);
    reply[length] = 0;
    start = strstr(reply, "\r\n\r\n");
    if (start != NULL) snprintf(out, size, "%s", start + 4);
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
    copy_string(env, address, server_address, sizeof server_address);
    copy_string(env, path, server_path, sizeof server_path);
    game = game_id;
    group = group_id;
    server_port = port;
    played = 0;
    pending_count = 0;
    snprintf(log, sizeof log, "{\"GameLog\":\"init game %d group %d (%s)\"}", (int) game_id, (int) group_id, game_name);
    queue(6, log);
}

JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameMenuFragment_initMember(JNIEnv *env, jclass cls, jint id, jint vip_level,
        jint kind, jstring key) {
    member_id = id;
    copy_string(env, key, member_key, sizeof member_key);
}

/* Joining asks the lobby for the game's flags (3), the battery reports (1000) and the credit (1001), after logging the connection handed on. */
JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameMenuFragment_joinGame(JNIEnv *env, jclass cls, jint join_type, jint seat) {
    char log[MESSAGE_SIZE], port[32], auth_key[128], ip[64];
    read_static(env, "sgt/communication/socket/GamePortDefenseManager", "getPort", port, sizeof port);
    read_static(env, "sgt/communication/socket/AuthKeyAndIPManager", "getAuthKey", auth_key, sizeof auth_key);
    read_static(env, "sgt/communication/socket/AuthKeyAndIPManager", "getIp", ip, sizeof ip);
    snprintf(log, sizeof log, "{\"GameLog\":\"member %d join %d seat %d ip %s port %s key %s\"}",
             member_id, (int) join_type, (int) seat, ip, port, auth_key);
    queue(6, log);
    queue(3, "{}");
    queue(1000, "{}");
    queue(1001, "{\"PointType\":\"2\"}");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxActivity_nativeKeyEvent(JNIEnv *, jobject, jint, jboolean);

/* The lobby ends the game (the member's session ended: a maintenance, a log-in on another phone): it leaves as on the back key. */
JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameActivity_finishGame(JNIEnv *env, jobject activity) {
    pending_count = 0;
    Java_org_cocos2dx_lib_Cocos2dxActivity_nativeKeyEvent(env, activity, 4, JNI_TRUE);
}

JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameActivity_setDialogResponse(JNIEnv *env, jobject activity, jint dialog, jint button) {
}

JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameActivity_stopAutoPlay(JNIEnv *env, jobject activity) {
}

/* The member's credit (1001) starts the round once it covers the bet; the result is logged. */
JNIEXPORT void JNICALL Java_sgt_o8app_ui_game_GameActivity_systemToGame(JNIEnv *env, jobject activity, jstring message) {
    char text[MESSAGE_SIZE], body[256], result[512], unique_id[64], log[MESSAGE_SIZE + 64];
    jclass cls = (*env)->GetObjectClass(env, activity);
    jmethodID close_progress, load_finished;
    copy_string(env, message, text, sizeof text);
    if (played || (int) number(text, "MessageID") != 1001 || number(text, "PointNum") < BET) return;
    played = 1;
    close_progress = (*env)->GetMethodID(env, cls, "getDialogResponse", "(IILjava/lang/String;)V");
    load_finished = (*env)->GetMethodID(env, cls, "loadFin", "()V");
    if (close_progress == NULL || load_finished == NULL) { (*env)->ExceptionClear(env); return; }
    (*env)->CallVoidMethod(env, activity, close_progress, 4, -1, (*env)->NewStringUTF(env, ""));
    (*env)->CallVoidMethod(env, activity, load_finished);
    snprintf(body, sizeof body, "MemberKey=%s&GroupID=%d&Bet=%d", member_key, group, BET);
    post_to_server(body, result, sizeof result);
    snprintf(log, sizeof log, "{\"MessageID\":6,\"Data\":{\"GameLog\":\"game %d round bet %d win %.2f credit %.2f\"}}",
             game, BET, number(result, "Win"), number(result, "Credit"));
    to_game(env, activity, log);
    text_of(result, "UniqueID", unique_id, sizeof unique_id);
    snprintf(log, sizeof log, "{\"MessageID\":1009,\"Data\":{\"UniqueID\":\"%s\"}}", unique_id);
    to_game(env, activity, log);
}

/* The back key, pressed, leaves the room on the game server (the reconnect id goes once it answered), then the game for the lobby's game tab. */
JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxActivity_nativeKeyEvent(JNIEnv *env, jobject activity, jint key_code,
        jboolean is_pressed) {
    char body[256], result[512];
    if (key_code != 4 || !is_pressed) return;
    snprintf(body, sizeof body, "MemberKey=%s&GroupID=%d&Leave=1", member_key, group);
    post_to_server(body, result, sizeof result);
    if ((int) number(result, "Code") == 1) to_game(env, activity, "{\"MessageID\":1009,\"Data\":{\"UniqueID\":\"\"}}");
    to_game(env, activity, "{\"MessageID\":1,\"Data\":{\"PageIndex\":3,\"ExitGame\":true}}");
}
