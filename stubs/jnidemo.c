/*
 * Stand-in for the device's native library "jnidemo" (the device itself is not rebuilt here).
 * The device's stored values are files in one folder, $JNIDEMO_DEVICE (default stubs/device):
 * product, mac, serial, sec, pcbsn, data0, code0, sa, key and black; a missing file is a missing
 * value (null). setSaved writes "saved", dosum writes "sum". setEnc and setRetDec use the cipher
 * shared with stubs/CustomerServer.java: each byte XOR the key, repeated.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *path(const char *name) {
	static char p[4096];
	const char *dir = getenv("JNIDEMO_DEVICE");
	snprintf(p, sizeof p, "%s/%s", dir ? dir : "stubs/device", name);
	return p;
}

/* Returns the value without its trailing newline, or NULL when the file is missing. */
static char *readValue(const char *name, long *len) {
	FILE *f = fopen(path(name), "rb");
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	rewind(f);
	char *buf = malloc(n + 1);
	n = (long) fread(buf, 1, n, f);
	fclose(f);
	if (n > 0 && buf[n - 1] == '\n') n--;
	buf[n] = 0;
	*len = n;
	return buf;
}

static jint writeValue(const char *name, const void *data, long n) {
	FILE *f = fopen(path(name), "wb");
	if (!f) return -1;
	n = (long) fwrite(data, 1, n, f);
	fclose(f);
	return (jint) n;
}

static jbyteArray toArray(JNIEnv *env, const char *data, long n) {
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) data);
	return a;
}

static jbyteArray value(JNIEnv *env, const char *name) {
	long n;
	char *data = readValue(name, &n);
	if (!data) return NULL;
	jbyteArray a = toArray(env, data, n);
	free(data);
	return a;
}

static jbyteArray cipher(JNIEnv *env, jbyteArray in, jint len) {
	long k;
	char *key = readValue("key", &k);
	if (!key || k == 0 || len < 0 || len > (*env)->GetArrayLength(env, in)) {
		free(key);
		return NULL;
	}
	jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
	char *out = malloc(len + 1);
	for (jint i = 0; i < len; i++) out[i] = (char) (data[i] ^ key[i % k]);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	jbyteArray a = toArray(env, out, len);
	free(out);
	free(key);
	return a;
}

JNIEXPORT jint JNICALL Java_com_normerix_JNIDemo_dosum(JNIEnv *env, jobject self, jint a, jint b) {
	char text[16];
	writeValue("sum", text, snprintf(text, sizeof text, "%d", a + b));
	return a + b;
}

JNIEXPORT jint JNICALL Java_com_normerix_JNIDemo_isBlack(JNIEnv *env, jobject self) {
	long n;
	char *black = readValue("black", &n);
	jint ret = black ? atoi(black) : 0;
	free(black);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_normerix_JNIDemo_checkRet(JNIEnv *env, jobject self, jbyteArray pcb, jint len) {
	long n;
	char *pcbsn = readValue("pcbsn", &n);
	jint ret = 0;
	if (pcbsn && len == n && len <= (*env)->GetArrayLength(env, pcb)) {
		jbyte *data = (*env)->GetByteArrayElements(env, pcb, NULL);
		ret = memcmp(data, pcbsn, n) == 0;
		(*env)->ReleaseByteArrayElements(env, pcb, data, JNI_ABORT);
	}
	free(pcbsn);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_normerix_JNIDemo_setSaved(JNIEnv *env, jobject self, jbyteArray in, jint len) {
	if (len < 0 || len > (*env)->GetArrayLength(env, in)) return -1;
	jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
	jint ret = writeValue("saved", data, len);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_normerix_JNIDemo_setRetDec(JNIEnv *env, jobject self, jbyteArray in, jint len) {
	return cipher(env, in, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_normerix_JNIDemo_setEnc(JNIEnv *env, jobject self, jbyteArray in, jint len) {
	return cipher(env, in, len);
}

#define GETTER(method, file) \
	JNIEXPORT jbyteArray JNICALL Java_com_normerix_JNIDemo_##method(JNIEnv *env, jobject self) { \
		return value(env, file); \
	}

GETTER(getProduct, "product")
GETTER(getMac, "mac")
GETTER(getSerial, "serial")
GETTER(getSec, "sec")
GETTER(getPcbsn, "pcbsn")
GETTER(getData0, "data0")
GETTER(getCode0, "code0")
GETTER(getSa, "sa")
