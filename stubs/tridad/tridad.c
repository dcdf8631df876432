/*
 * Stand-in for the native 3D engine "tridad" (libtridad.so). The real engine is a host program that
 * no registry serves; this file only lets TriDBrowser's natives bind and run. It renders nothing and
 * runs no contents: each call appends one line to engine.log in the engine path that init gets, so
 * that a test or a user can read what the engine received.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STUB_VERSION 1

typedef struct {
	char path[4096];
} Engine;

static void engine_log(Engine *engine, const char *line)
{
	char file[4200];
	FILE *f;

	snprintf(file, sizeof(file), "%s/engine.log", engine->path);
	f = fopen(file, "a");
	if (f != NULL) {
		fprintf(f, "%s\n", line);
		fclose(f);
	}
}

static Engine *engine_of(jlong pointer)
{
	return (Engine *)(intptr_t)pointer;
}

JNIEXPORT jlong JNICALL Java_com_zenvedex_tridad_TriDBrowser_init(JNIEnv *env, jobject self,
		jstring path, jstring externalPath, jint width, jint height, jstring extraName, jstring extraValue)
{
	Engine *engine = calloc(1, sizeof(Engine));
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	char line[64];

	snprintf(engine->path, sizeof(engine->path), "%s", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	snprintf(line, sizeof(line), "init %d %d", width, height);
	engine_log(engine, line);
	return (jlong)(intptr_t)engine;
}

JNIEXPORT void JNICALL Java_com_zenvedex_tridad_TriDBrowser_setSize(JNIEnv *env, jobject self,
		jlong pointer, jint width, jint height)
{
	Engine *engine = engine_of(pointer);
	char line[64];

	if (engine == NULL) { return; }
	snprintf(line, sizeof(line), "setSize %d %d", width, height);
	engine_log(engine, line);
}

JNIEXPORT void JNICALL Java_com_zenvedex_tridad_TriDBrowser_touchMessage(JNIEnv *env, jobject self,
		jlong pointer, jint wndMsg, jlong wParam, jlong lParam)
{
	Engine *engine = engine_of(pointer);
	char line[96];

	if (engine == NULL) { return; }
	snprintf(line, sizeof(line), "touchMessage 0x%04x %lld %lld", wndMsg, (long long)wParam, (long long)lParam);
	engine_log(engine, line);
}

JNIEXPORT void JNICALL Java_com_zenvedex_tridad_TriDBrowser_run(JNIEnv *env, jobject self, jlong pointer)
{
	Engine *engine = engine_of(pointer);

	if (engine == NULL) { return; }
	engine_log(engine, "run");
}

JNIEXPORT jint JNICALL Java_com_zenvedex_tridad_TriDBrowser_notify(JNIEnv *env, jobject self,
		jlong pointer, jstring msgType, jstring msg)
{
	Engine *engine = engine_of(pointer);
	const char *type;
	const char *text;
	char *line;
	size_t size;

	if (engine == NULL || msgType == NULL) { return 0; }
	type = (*env)->GetStringUTFChars(env, msgType, NULL);
	text = msg != NULL ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
	size = strlen(type) + (text != NULL ? strlen(text) : 0) + 16;
	line = malloc(size);
	snprintf(line, size, "notify %s %s", type, text != NULL ? text : "");
	engine_log(engine, line);
	free(line);
	if (text != NULL) { (*env)->ReleaseStringUTFChars(env, msg, text); }
	(*env)->ReleaseStringUTFChars(env, msgType, type);
	return 0;
}

JNIEXPORT void JNICALL Java_com_zenvedex_tridad_TriDBrowser_uninit(JNIEnv *env, jobject self, jlong pointer)
{
	Engine *engine = engine_of(pointer);

	if (engine == NULL) { return; }
	engine_log(engine, "uninit");
	free(engine);
}

JNIEXPORT jint JNICALL Java_com_zenvedex_tridad_TriDBrowser_getVersion(JNIEnv *env, jclass cls)
{
	return STUB_VERSION;
}
