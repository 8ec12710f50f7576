/* Stand-in for the vendor's native signer library smarthome_3rd_device_oauth (Mi Home device OAuth sign-in): makes the sign from its inputs. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* The sign is the hex of the app-signature digest's chars, each XORed with the matching IV byte. */
JNIEXPORT jstring JNICALL
Java_com_xiaomi_smarthome_security_Security3rdDeviceOauthManager_getEncryptSign(
        JNIEnv *env, jobject self, jobject context, jbyteArray iv, jstring encodeString) {
    const char *text = (*env)->GetStringUTFChars(env, encodeString, NULL);
    jsize ivLength = (*env)->GetArrayLength(env, iv);
    jbyte *ivBytes = (*env)->GetByteArrayElements(env, iv, NULL);
    size_t length = strlen(text);
    char sign[2 * length + 1];
    for (size_t i = 0; i < length; i++) {
        unsigned char c = (unsigned char) text[i] ^ (unsigned char) (i < (size_t) ivLength ? ivBytes[i] : 0);
        snprintf(sign + 2 * i, 3, "%02x", c);
    }
    sign[2 * length] = '\0';
    (*env)->ReleaseByteArrayElements(env, iv, ivBytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, encodeString, text);
    return (*env)->NewStringUTF(env, sign);
}
