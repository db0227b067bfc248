/*
 * Stand-in for libgxLib, the native game engine behind gxBridge, which is not rebuilt here.
 * It binds every gxBridge native and logs each call with its arguments through android.util.Log
 * (tag "gxLib"), as the engine logs to logcat. For Bluetooth it keeps a copy of the last payload
 * that SetBTData gave it and hands it back once from GetBTData, as the engine's outgoing data;
 * GetBTData, which the connect thread polls, logs only the calls that hand data back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jbyte *bt_data = NULL;
static jsize bt_length = 0;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[512];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "gxLib"), (*env)->NewStringUTF(env, line));
}

/* Writes a float as Java prints it: 12.0, 0.5, -3.25. */
static int put_float(char *out, size_t room, float value)
{
	int n = snprintf(out, room, "%g", value);
	if (strpbrk(out, ".eni") == NULL)
		n += snprintf(out + n, room - n, ".0");
	return n;
}

static void say_floats(JNIEnv *env, const char *name, jfloatArray array)
{
	char text[400];
	jsize count = (*env)->GetArrayLength(env, array);
	jfloat *values = (*env)->GetFloatArrayElements(env, array, NULL);
	int n = snprintf(text, sizeof text, "%s", name);
	for (jsize i = 0; i < count && n < (int)sizeof text - 32; i++) {
		text[n++] = ' ';
		n += put_float(text + n, sizeof text - n, values[i]);
	}
	(*env)->ReleaseFloatArrayElements(env, array, values, JNI_ABORT);
	say(env, "%s", text);
}

JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_EventTouchOn(JNIEnv *env, jclass cls, jfloat x, jfloat y, jboolean press)
{
	char fx[32], fy[32];
	put_float(fx, sizeof fx, x);
	put_float(fy, sizeof fy, y);
	say(env, "EventTouchOn %s %s %d", fx, fy, press);
}

JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_EventInputKeyOn(JNIEnv *env, jclass cls, jint code, jboolean press)
{
	say(env, "EventInputKeyOn %d %d", code, press);
}

JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_EventInputAnalogStickOn(JNIEnv *env, jclass cls, jfloatArray keys)
{
	say_floats(env, "EventInputAnalogStickOn", keys);
}

JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_init(JNIEnv *env, jclass cls, jint width, jint height, jobject assets)
{
	say(env, "init %d %d", width, height);
}

JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_Resume(JNIEnv *env, jclass cls, jint width, jint height, jobject assets)
{
	say(env, "Resume %d %d", width, height);
}

JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_finish(JNIEnv *env, jclass cls)
{
	say(env, "finish");
}

JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_step(JNIEnv *env, jclass cls)
{
	say(env, "step");
}

JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_save(JNIEnv *env, jclass cls)
{
	say(env, "save");
}

JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_UpdateSensor(JNIEnv *env, jclass cls, jfloatArray values)
{
	say_floats(env, "UpdateSensor", values);
}

JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_UpdateScreenOption(JNIEnv *env, jclass cls, jintArray data)
{
	char text[400];
	jsize count = (*env)->GetArrayLength(env, data);
	jint *values = (*env)->GetIntArrayElements(env, data, NULL);
	int n = snprintf(text, sizeof text, "UpdateScreenOption");
	for (jsize i = 0; i < count && n < (int)sizeof text - 16; i++)
		n += snprintf(text + n, sizeof text - n, " %d", values[i]);
	(*env)->ReleaseIntArrayElements(env, data, values, JNI_ABORT);
	say(env, "%s", text);
}

/* The Bluetooth receive thread calls SetBTData while the connect thread polls GetBTData. */
JNIEXPORT void JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_SetBTData(JNIEnv *env, jclass cls, jbyteArray data, jint nlength)
{
	char text[400];
	jbyte *copy = malloc(nlength > 0 ? nlength : 1);
	(*env)->GetByteArrayRegion(env, data, 0, nlength, copy);
	int n = snprintf(text, sizeof text, "SetBTData %d", nlength);
	for (jint i = 0; i < nlength && n < (int)sizeof text - 8; i++)
		n += snprintf(text + n, sizeof text - n, " %d", copy[i]);
	(*env)->MonitorEnter(env, cls);
	free(bt_data);
	bt_data = copy;
	bt_length = nlength;
	(*env)->MonitorExit(env, cls);
	say(env, "%s", text);
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_ixbebex_gxLib_gxBridge_GetBTData(JNIEnv *env, jclass cls)
{
	jbyteArray result = NULL;
	jsize length = 0;
	(*env)->MonitorEnter(env, cls);
	if (bt_data != NULL) {
		length = bt_length;
		result = (*env)->NewByteArray(env, length);
		(*env)->SetByteArrayRegion(env, result, 0, length, bt_data);
		free(bt_data);
		bt_data = NULL;
	}
	(*env)->MonitorExit(env, cls);
	if (result != NULL)
		say(env, "GetBTData %d", (int)length);
	return result;
}
