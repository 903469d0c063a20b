/*
 * Stand-in for the app's native library ixvirio-jni (the hotspot engine that Hotspot.java
 * loads). The real library can't be had; this one is written from Hotspot.java's native
 * declarations and their callers alone. nativeHotspotInit refuses every licence (it returns
 * the 0 handle), so no engine instance ever exists: the calls that take a handle answer as
 * for an engine that is not there. Logging and the WPA pre-shared key do their real work.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FN(name) Java_com_ixvirio_hotspot_Hotspot_##name
#define DS_CONNECT_ERROR 255
#define DS_CONNECT_N_ERROR (-1)

static char log_file_name[4096];

/* Licence check: no licence is accepted, so init never hands out a handle. */
JNIEXPORT jint JNICALL FN(nativeHotspotInit)(JNIEnv *env, jobject self, jstring userId, jstring dataDir,
        jstring deviceId, jint regState, jobjectArray propNames, jobjectArray props, jobject context,
        jobject policy, jstring locale, jstring libraryState, jint maxGreyShade, jstring servers,
        jboolean lightWeight) { return 0; }

/* The log is <name>.txt at the root of the external storage, where the app's log tools look. */
JNIEXPORT void JNICALL FN(nativeHotspotSetLogFileName)(JNIEnv *env, jclass cls, jstring name) {
    log_file_name[0] = '\0';
    if (name == NULL) return;
    jclass envCls = (*env)->FindClass(env, "android/os/Environment");
    jobject dir = (*env)->CallStaticObjectMethod(env, envCls,
            (*env)->GetStaticMethodID(env, envCls, "getExternalStorageDirectory", "()Ljava/io/File;"));
    if ((*env)->ExceptionCheck(env) || dir == NULL) { (*env)->ExceptionClear(env); return; }
    jstring root = (*env)->CallObjectMethod(env, dir,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;"));
    const char *r = (*env)->GetStringUTFChars(env, root, NULL);
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(log_file_name, sizeof(log_file_name), "%s/%s.txt", r, s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    (*env)->ReleaseStringUTFChars(env, root, r);
}

JNIEXPORT void JNICALL FN(nativeHotspotLog)(JNIEnv *env, jclass cls, jstring text) {
    if (text == NULL || log_file_name[0] == '\0') return;
    FILE *f = fopen(log_file_name, "a");
    if (f == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    if (s != NULL) {
        fprintf(f, "%s\n", s);
        (*env)->ReleaseStringUTFChars(env, text, s);
    }
    fclose(f);
}

JNIEXPORT jstring JNICALL FN(nativeHotspotVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in");
}

/* The bytes a hex string (two digits a byte) stands for. */
static jbyteArray unhex(JNIEnv *env, jstring hexstr) {
    const char *hex = (*env)->GetStringUTFChars(env, hexstr, NULL);
    size_t n = strlen(hex) / 2;
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) n);
    for (size_t i = 0; i < n; i++) {
        unsigned int b;
        sscanf(hex + 2 * i, "%2x", &b);
        jbyte v = (jbyte) b;
        (*env)->SetByteArrayRegion(env, bytes, (jsize) i, 1, &v);
    }
    (*env)->ReleaseStringUTFChars(env, hexstr, hex);
    return bytes;
}

/* PBKDF2-HMAC-SHA1 over the pass phrase, salted with the SSID's bytes, 4096 rounds, 32 bytes,
 * as lower-case hex: computed by javax.crypto. Both come in hex form: the SSID as SSID.getString()
 * holds it and the pass phrase as HotspotUtil.hexString makes it (the 16 to 126 digits that
 * HotspotRadioControl.addNetworkEntry checks are 8 to 63 characters). */
JNIEXPORT jstring JNICALL FN(nativeHotspotWPAPSK)(JNIEnv *env, jclass cls, jstring hexssid, jstring psk) {
    if (hexssid == NULL || psk == NULL) return NULL;
    jbyteArray salt = unhex(env, hexssid);

    jclass stringCls = (*env)->FindClass(env, "java/lang/String");
    jobject phrase = (*env)->NewObject(env, stringCls,
            (*env)->GetMethodID(env, stringCls, "<init>", "([BLjava/lang/String;)V"),
            unhex(env, psk), (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jcharArray chars = (*env)->CallObjectMethod(env, phrase,
            (*env)->GetMethodID(env, stringCls, "toCharArray", "()[C"));
    jclass specCls = (*env)->FindClass(env, "javax/crypto/spec/PBEKeySpec");
    jobject spec = (*env)->NewObject(env, specCls,
            (*env)->GetMethodID(env, specCls, "<init>", "([C[BII)V"), chars, salt, 4096, 256);
    jclass factoryCls = (*env)->FindClass(env, "javax/crypto/SecretKeyFactory");
    jobject factory = (*env)->CallStaticObjectMethod(env, factoryCls,
            (*env)->GetStaticMethodID(env, factoryCls, "getInstance",
                    "(Ljava/lang/String;)Ljavax/crypto/SecretKeyFactory;"),
            (*env)->NewStringUTF(env, "PBKDF2WithHmacSHA1"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobject key = (*env)->CallObjectMethod(env, factory,
            (*env)->GetMethodID(env, factoryCls, "generateSecret",
                    "(Ljava/security/spec/KeySpec;)Ljavax/crypto/SecretKey;"), spec);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass keyCls = (*env)->FindClass(env, "java/security/Key");
    jbyteArray encoded = (*env)->CallObjectMethod(env, key,
            (*env)->GetMethodID(env, keyCls, "getEncoded", "()[B"));
    jsize len = (*env)->GetArrayLength(env, encoded);
    jbyte bytes[64];
    char out[129];
    if (len > 64) len = 64;
    (*env)->GetByteArrayRegion(env, encoded, 0, len, bytes);
    for (jsize i = 0; i < len; i++) sprintf(out + 2 * i, "%02x", (unsigned char) bytes[i]);
    out[2 * len] = '\0';
    return (*env)->NewStringUTF(env, out);
}

/* The calls below take the handle of an engine instance. Init never makes one, so each answers
 * as the engine's absence implies: no result, failure or the error code (-1 for the config
 * update and the aggregate report, whose callers count only a negative value as failure). */
#define ENGINE_ARGS JNIEnv *env, jobject self, jint handle
JNIEXPORT void JNICALL FN(nativeHotspotLocationUpdate)(ENGINE_ARGS, jdouble lat, jdouble lon, jdouble alt, jfloat acc,
        jstring scanList, jbyteArray ssid, jstring bssid) {}
JNIEXPORT void JNICALL FN(nativeHotspotSetRegistration)(ENGINE_ARGS, jint type) {}
JNIEXPORT jint JNICALL FN(nativeHotspotRegisterDevice)(ENGINE_ARGS, jboolean force) { return DS_CONNECT_ERROR; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCanLogout)(ENGINE_ARGS) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(nativeHotspotLogin)(ENGINE_ARGS, jbyteArray ssid, jstring bssid) { return DS_CONNECT_ERROR; }
JNIEXPORT jint JNICALL FN(nativeHotspotLogout)(ENGINE_ARGS) { return DS_CONNECT_ERROR; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotConnectivityExists)(ENGINE_ARGS, jstring server) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL FN(nativeHotspotMessage)(ENGINE_ARGS) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotGetSig)(ENGINE_ARGS) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotMessageURL)(ENGINE_ARGS) { return NULL; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotMapIsBroken)(ENGINE_ARGS) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotEasywifiNetworkEnable)(ENGINE_ARGS, jint rssi, jboolean staticLogin) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCommunityMessageEnable)(ENGINE_ARGS) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCommunityMessageDisable)(ENGINE_ARGS) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCommunityMessageIsEnabled)(ENGINE_ARGS) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL FN(nativeHotspotUuid)(ENGINE_ARGS) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotRegUrl)(ENGINE_ARGS) { return NULL; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotAccountAddDevice)(ENGINE_ARGS) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotAccountAddVpn)(ENGINE_ARGS, jstring user, jstring pass) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(nativeHotspotAccountExists)(ENGINE_ARGS, jstring user, jstring pass) { return DS_CONNECT_ERROR; }
JNIEXPORT jint JNICALL FN(nativeHotspotAccountCreate)(ENGINE_ARGS, jstring user, jstring pass, jboolean add) { return DS_CONNECT_ERROR; }
JNIEXPORT jint JNICALL FN(nativeHotspotAccountEdit)(ENGINE_ARGS, jint type) { return DS_CONNECT_ERROR; }
JNIEXPORT jdouble JNICALL FN(nativeHotspotGetPingAvg)(ENGINE_ARGS) { return 0; }
JNIEXPORT jdouble JNICALL FN(nativeHotspotGetPingStddev)(ENGINE_ARGS) { return 0; }
JNIEXPORT jint JNICALL FN(nativeHotspotGetPingNpings)(ENGINE_ARGS) { return 0; }
JNIEXPORT jint JNICALL FN(nativeHotspotGetPingNsuccess)(ENGINE_ARGS) { return 0; }
JNIEXPORT jobject JNICALL FN(nativeHotspotPingTest)(ENGINE_ARGS, jstring ip, jint number, jint timeout, jboolean bw) { return NULL; }
JNIEXPORT jdouble JNICALL FN(nativeHotspotGetQosScore)(ENGINE_ARGS, jdouble a, jdouble b, jdouble c, jdouble d, jdouble e) { return 0; }
JNIEXPORT jdouble JNICALL FN(nativeHotspotGetQosScoreV2)(ENGINE_ARGS, jdouble a, jdouble b) { return 0; }
JNIEXPORT jdouble JNICALL FN(nativeHotspotGetQosLinkScore)(ENGINE_ARGS, jint rssi) { return 0; }
JNIEXPORT jint JNICALL FN(nativeHotspotQoSReport)(ENGINE_ARGS, jbyteArray ssid, jstring bssid, jstring payload) { return DS_CONNECT_ERROR; }
JNIEXPORT jint JNICALL FN(nativeHotspotAggregateReport)(ENGINE_ARGS, jboolean active) { return -1; }
JNIEXPORT jint JNICALL FN(nativeHotspotTestNetwork)(ENGINE_ARGS, jbyteArray ssid, jstring bssid) { return DS_CONNECT_ERROR; }
JNIEXPORT jstring JNICALL FN(nativeHotspotHotspotMessage)(ENGINE_ARGS) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotSoftwareUpdateURL)(ENGINE_ARGS) { return NULL; }
JNIEXPORT jint JNICALL FN(nativeHotspotLogUpload)(ENGINE_ARGS) { return DS_CONNECT_ERROR; }
JNIEXPORT void JNICALL FN(nativeHotspotLogClear)(ENGINE_ARGS) {}
JNIEXPORT jint JNICALL FN(nativeHotspotConfigUpdate)(ENGINE_ARGS) { return -1; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotUpdateTemplates)(ENGINE_ARGS) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(nativeHotspotNotifications)(ENGINE_ARGS) { return DS_CONNECT_N_ERROR; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotAcceptTC)(ENGINE_ARGS, jbyteArray ssid, jstring bssid) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL FN(nativeHotspotGetTC)(ENGINE_ARGS, jbyteArray ssid, jstring bssid) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotGetPostLoginMessage)(ENGINE_ARGS, jbyteArray ssid, jstring bssid) { return NULL; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCredentialAdd)(ENGINE_ARGS, jint cpid, jstring user, jstring pass) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCredentialDelete)(ENGINE_ARGS, jint cpid) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCredentialEdit)(ENGINE_ARGS, jint cpid, jstring user, jstring pass) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(nativeHotspotDisconnect)(ENGINE_ARGS, jboolean invalidate) {}
JNIEXPORT void JNICALL FN(nativeHotspotDeinit)(ENGINE_ARGS) {}
JNIEXPORT jstring JNICALL FN(nativeHotspotGetLibraryState)(ENGINE_ARGS) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotGetUserCode)(ENGINE_ARGS) { return NULL; }
JNIEXPORT void JNICALL FN(nativeSetMaxGreyShade)(ENGINE_ARGS, jint shade) {}
JNIEXPORT void JNICALL FN(nativeSetPassiveMode)(ENGINE_ARGS, jboolean flag) {}
