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
#define H JNIEnv *env, jobject self, jint handle
JNIEXPORT void JNICALL FN(nativeHotspotLocationUpdate)(H, jdouble lat, jdouble lon, jdouble alt, jfloat acc,
        jstring scanList, jbyteArray ssid, jstring bssid) {}
JNIEXPORT void JNICALL FN(nativeHotspotSetRegistration)(H, jint type) {}
JNIEXPORT jint JNICALL FN(nativeHotspotRegisterDevice)(H, jboolean force) { return DS_CONNECT_ERROR; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCanLogout)(H) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(nativeHotspotLogin)(H, jbyteArray ssid, jstring bssid) { return DS_CONNECT_ERROR; }
JNIEXPORT jint JNICALL FN(nativeHotspotLogout)(H) { return DS_CONNECT_ERROR; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotConnectivityExists)(H, jstring server) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL FN(nativeHotspotMessage)(H) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotGetSig)(H) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotMessageURL)(H) { return NULL; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotMapIsBroken)(H) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotEasywifiNetworkEnable)(H, jint rssi, jboolean staticLogin) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCommunityMessageEnable)(H) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCommunityMessageDisable)(H) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCommunityMessageIsEnabled)(H) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL FN(nativeHotspotUuid)(H) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotRegUrl)(H) { return NULL; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotAccountAddDevice)(H) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotAccountAddVpn)(H, jstring user, jstring pass) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(nativeHotspotAccountExists)(H, jstring user, jstring pass) { return DS_CONNECT_ERROR; }
JNIEXPORT jint JNICALL FN(nativeHotspotAccountCreate)(H, jstring user, jstring pass, jboolean add) { return DS_CONNECT_ERROR; }
JNIEXPORT jint JNICALL FN(nativeHotspotAccountEdit)(H, jint type) { return DS_CONNECT_ERROR; }
JNIEXPORT jdouble JNICALL FN(nativeHotspotGetPingAvg)(H) { return 0; }
JNIEXPORT jdouble JNICALL FN(nativeHotspotGetPingStddev)(H) { return 0; }
JNIEXPORT jint JNICALL FN(nativeHotspotGetPingNpings)(H) { return 0; }
JNIEXPORT jint JNICALL FN(nativeHotspotGetPingNsuccess)(H) { return 0; }
JNIEXPORT jobject JNICALL FN(nativeHotspotPingTest)(H, jstring ip, jint number, jint timeout, jboolean bw) { return NULL; }
JNIEXPORT jdouble JNICALL FN(nativeHotspotGetQosScore)(H, jdouble a, jdouble b, jdouble c, jdouble d, jdouble e) { return 0; }
JNIEXPORT jdouble JNICALL FN(nativeHotspotGetQosScoreV2)(H, jdouble a, jdouble b) { return 0; }
JNIEXPORT jdouble JNICALL FN(nativeHotspotGetQosLinkScore)(H, jint rssi) { return 0; }
JNIEXPORT jint JNICALL FN(nativeHotspotQoSReport)(H, jbyteArray ssid, jstring bssid, jstring payload) { return DS_CONNECT_ERROR; }
JNIEXPORT jint JNICALL FN(nativeHotspotAggregateReport)(H, jboolean active) { return -1; }
JNIEXPORT jint JNICALL FN(nativeHotspotTestNetwork)(H, jbyteArray ssid, jstring bssid) { return DS_CONNECT_ERROR; }
JNIEXPORT jstring JNICALL FN(nativeHotspotHotspotMessage)(H) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotSoftwareUpdateURL)(H) { return NULL; }
JNIEXPORT jint JNICALL FN(nativeHotspotLogUpload)(H) { return DS_CONNECT_ERROR; }
JNIEXPORT void JNICALL FN(nativeHotspotLogClear)(H) {}
JNIEXPORT jint JNICALL FN(nativeHotspotConfigUpdate)(H) { return -1; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotUpdateTemplates)(H) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(nativeHotspotNotifications)(H) { return DS_CONNECT_N_ERROR; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotAcceptTC)(H, jbyteArray ssid, jstring bssid) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL FN(nativeHotspotGetTC)(H, jbyteArray ssid, jstring bssid) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotGetPostLoginMessage)(H, jbyteArray ssid, jstring bssid) { return NULL; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCredentialAdd)(H, jint cpid, jstring user, jstring pass) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCredentialDelete)(H, jint cpid) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(nativeHotspotCredentialEdit)(H, jint cpid, jstring user, jstring pass) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(nativeHotspotDisconnect)(H, jboolean invalidate) {}
JNIEXPORT void JNICALL FN(nativeHotspotDeinit)(H) {}
JNIEXPORT jstring JNICALL FN(nativeHotspotGetLibraryState)(H) { return NULL; }
JNIEXPORT jstring JNICALL FN(nativeHotspotGetUserCode)(H) { return NULL; }
JNIEXPORT void JNICALL FN(nativeSetMaxGreyShade)(H, jint shade) {}
JNIEXPORT void JNICALL FN(nativeSetPassiveMode)(H, jboolean flag) {}
