/*
 * Stand-in for the native AR engine, library "architect" (a renderer that can't be had here).
 * One JNI function for every native method of the library's Java classes: each logs its name and
 * arguments through android.util.Log under the tag "ArchitectEngine", and keeps plain state where
 * Java reads it back (image sizes, shell ints, culling distance). It renders nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TAG "ArchitectEngine"
#define MAX_IMAGES 4096
#define MAX_INTS 64
#define FN(cls, name) JNICALL Java_com_evvivo_architect_##cls##_##name

static jlong lastImageId = 0;
static struct { jlong id; jint width, height; jboolean loaded; } images[MAX_IMAGES];
static int imageCount = 0;
static jint shellInts[MAX_INTS];
static jfloat cullingDistance = 0;

static void logf_(JNIEnv *env, const char *fmt, ...) {
	char buf[2048];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, TAG);
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, log);
}

/* a Java string as C text, for logging; "null" for null */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
	if (s == NULL) {
		return "null";
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return buf;
}

#define S(s) str(env, s, (char[1024]){0}, 1024)
#define B(b) ((b) ? "true" : "false")
#define LOG0(name) logf_(env, "%s()", name)

static int imageIndex(jlong id) {
	for (int i = 0; i < imageCount; i++) {
		if (images[i].id == id) {
			return i;
		}
	}
	return -1;
}

/* ArchitectWebView */
void FN(ArchitectWebView, init)(JNIEnv *env, jobject self, jobject view) { LOG0("init"); }
jstring FN(ArchitectWebView, getArchitectVersion)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "stand-in-1.0"); }
void FN(ArchitectWebView, setActive)(JNIEnv *env, jobject self, jboolean active) { logf_(env, "setActive(%s)", B(active)); }
void FN(ArchitectWebView, onSoundFinishedLoading)(JNIEnv *env, jobject self, jstring key) { logf_(env, "onSoundFinishedLoading(%s)", S(key)); }
void FN(ArchitectWebView, onSoundFinishedPlaying)(JNIEnv *env, jobject self, jstring key, jint playId) {
	logf_(env, "onSoundFinishedPlaying(%s, %d)", S(key), playId);
}
void FN(ArchitectWebView, onSoundError)(JNIEnv *env, jobject self, jstring key, jint code, jstring message) {
	logf_(env, "onSoundError(%s, %d, %s)", S(key), code, S(message));
}

/* PlatformBridge */
jstring FN(PlatformBridge, callSyncImpl)(JNIEnv *env, jobject self, jstring message) {
	logf_(env, "callSyncImpl(%s)", S(message));
	return NULL;
}
void FN(PlatformBridge, callAsyncImpl)(JNIEnv *env, jobject self, jstring message) { logf_(env, "callAsyncImpl(%s)", S(message)); }

/* ImageResourceInterface */
jlong FN(ImageResourceInterface, createImageResource)(JNIEnv *env, jobject self, jstring url, jboolean onLoaded, jboolean onError) {
	logf_(env, "createImageResource(%s, %s, %s) = %lld", S(url), B(onLoaded), B(onError), (long long) (lastImageId + 1));
	return ++lastImageId;
}
void FN(ImageResourceInterface, setOnLoadedTriggerActive)(JNIEnv *env, jobject self, jlong id, jboolean active) {
	logf_(env, "setOnLoadedTriggerActive(%lld, %s)", (long long) id, B(active));
}
void FN(ImageResourceInterface, setOnErrorTriggerActive)(JNIEnv *env, jobject self, jlong id, jboolean active) {
	logf_(env, "setOnErrorTriggerActive(%lld, %s)", (long long) id, B(active));
}
jboolean FN(ImageResourceInterface, finishedLoadingImage)(JNIEnv *env, jobject self, jlong id, jint width, jint height, jbyteArray bytes,
		jint internalFormat, jboolean descending, jboolean mipmaps, jint format, jint type) {
	logf_(env, "finishedLoadingImage(%lld, %d, %d, %d bytes, %d, %s, %s, %d, %d)", (long long) id, width, height,
			bytes ? (*env)->GetArrayLength(env, bytes) : 0, internalFormat, B(descending), B(mipmaps), format, type);
	int i = imageIndex(id);
	if (i < 0 && imageCount < MAX_IMAGES) {
		i = imageCount++;
	}
	if (i >= 0) {
		images[i].id = id;
		images[i].width = width;
		images[i].height = height;
		images[i].loaded = JNI_TRUE;
	}
	return JNI_TRUE;
}
void FN(ImageResourceInterface, errorLoadingImage)(JNIEnv *env, jobject self, jlong id, jstring message) {
	logf_(env, "errorLoadingImage(%lld, %s)", (long long) id, S(message));
}
jint FN(ImageResourceInterface, getWidth)(JNIEnv *env, jobject self, jlong id) { int i = imageIndex(id); return i < 0 ? 0 : images[i].width; }
jint FN(ImageResourceInterface, getHeight)(JNIEnv *env, jobject self, jlong id) { int i = imageIndex(id); return i < 0 ? 0 : images[i].height; }
jboolean FN(ImageResourceInterface, isLoaded)(JNIEnv *env, jobject self, jlong id) { int i = imageIndex(id); return i < 0 ? JNI_FALSE : images[i].loaded; }

/* HtmlDrawableInterface */
void FN(HtmlDrawableInterface, frameAvailable)(JNIEnv *env, jobject self, jlong id, jbyteArray data, jlong bytesPerRow, jint index) {
	logf_(env, "frameAvailable(%lld, %d bytes, %lld, %d)", (long long) id, data ? (*env)->GetArrayLength(env, data) : 0, (long long) bytesPerRow, index);
}
jboolean FN(HtmlDrawableInterface, onDocumentLocationChange)(JNIEnv *env, jobject self, jlong id, jstring url) {
	logf_(env, "onDocumentLocationChange(%lld, %s)", (long long) id, S(url));
	return JNI_TRUE;
}

/* TrackerInterface */
void FN(TrackerInterface, finishedLoading)(JNIEnv *env, jobject self, jlong id, jstring path) { logf_(env, "finishedLoading(%lld, %s)", (long long) id, S(path)); }
void FN(TrackerInterface, errorLoading)(JNIEnv *env, jobject self, jlong id, jstring message) { logf_(env, "errorLoading(%lld, %s)", (long long) id, S(message)); }

/* BenchmarkInterface */
void FN(BenchmarkInterface, startFpsMeasure)(JNIEnv *env, jobject self) { LOG0("startFpsMeasure"); }
void FN(BenchmarkInterface, stopFpsMeasure)(JNIEnv *env, jobject self, jstring comment) { logf_(env, "stopFpsMeasure(%s)", S(comment)); }
jlong FN(BenchmarkInterface, getUsedTextureMemory)(JNIEnv *env, jobject self) { LOG0("getUsedTextureMemory"); return 0; }
jlong FN(BenchmarkInterface, getUsedMainMemory)(JNIEnv *env, jobject self) { LOG0("getUsedMainMemory"); return 0; }
void FN(BenchmarkInterface, setOrientationHeading)(JNIEnv *env, jobject self, jint orientation) { logf_(env, "setOrientationHeading(%d)", orientation); }
void FN(BenchmarkInterface, setOrientationAngles)(JNIEnv *env, jobject self, jfloat angle, jfloat bearing, jfloat stability) {
	logf_(env, "setOrientationAngles(%g, %g, %g)", angle, bearing, stability);
}

/* DebugInterface */
void FN(DebugInterface, printSnapshot)(JNIEnv *env, jobject self) { LOG0("printSnapshot"); }
void FN(DebugInterface, printInterface)(JNIEnv *env, jobject self, jstring name) { logf_(env, "printInterface(%s)", S(name)); }
void FN(DebugInterface, printObject)(JNIEnv *env, jobject self, jlong id) { logf_(env, "printObject(%lld)", (long long) id); }

/* SensorService */
void FN(SensorService, setLocation)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jdouble alt, jstring provider, jfloat accuracy, jlong time) {
	logf_(env, "setLocation(%g, %g, %g, %s, %g, %lld)", lat, lon, alt, S(provider), accuracy, (long long) time);
}
void FN(SensorService, setLocationAltitudeUnknown)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jstring provider, jfloat accuracy, jlong time) {
	logf_(env, "setLocationAltitudeUnknown(%g, %g, %s, %g, %lld)", lat, lon, S(provider), accuracy, (long long) time);
}

/* ServiceManager */
void FN(ServiceManager, platformServiceStarted)(JNIEnv *env, jclass cls, jstring name) { logf_(env, "platformServiceStarted(%s)", S(name)); }
void FN(ServiceManager, platformServiceFailed)(JNIEnv *env, jclass cls, jstring name, jstring message) {
	logf_(env, "platformServiceFailed(%s, %s)", S(name), S(message));
}
void FN(ServiceManager, setOrientationMatrix)(JNIEnv *env, jobject self, jfloatArray matrix) {
	jfloat m[16] = {0};
	jsize n = matrix ? (*env)->GetArrayLength(env, matrix) : 0;
	if (n > 0) {
		(*env)->GetFloatArrayRegion(env, matrix, 0, n < 16 ? n : 16, m);
	}
	logf_(env, "setOrientationMatrix(%g %g %g %g, %g %g %g %g, %g %g %g %g, %g %g %g %g)", m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7],
			m[8], m[9], m[10], m[11], m[12], m[13], m[14], m[15]);
}

/* PVRShell */
void FN(PVRShell, initialise)(JNIEnv *env, jobject self) { LOG0("initialise"); }
void FN(PVRShell, destroy)(JNIEnv *env, jobject self) { LOG0("destroy"); }
void FN(PVRShell, InitViewNative)(JNIEnv *env, jobject self) { LOG0("InitViewNative"); }
void FN(PVRShell, ReleaseViewNative)(JNIEnv *env, jobject self) { LOG0("ReleaseViewNative"); }
void FN(PVRShell, RenderSceneNative)(JNIEnv *env, jobject self) { LOG0("RenderSceneNative"); }
void FN(PVRShell, SurfaceChangedNative)(JNIEnv *env, jobject self, jint w, jint h) { logf_(env, "SurfaceChangedNative(%d, %d)", w, h); }
void FN(PVRShell, OrientationChangedNative)(JNIEnv *env, jobject self, jint mode) { logf_(env, "OrientationChangedNative(%d)", mode); }
jboolean FN(PVRShell, IsDefinedNative)(JNIEnv *env, jobject self, jstring define) { logf_(env, "IsDefinedNative(%s)", S(define)); return JNI_TRUE; }
void FN(PVRShell, SetIntNative)(JNIEnv *env, jobject self, jint attribute, jint value) {
	logf_(env, "SetIntNative(%d, %d)", attribute, value);
	if (attribute >= 0 && attribute < MAX_INTS) {
		shellInts[attribute] = value;
	}
}
jint FN(PVRShell, GetIntNative)(JNIEnv *env, jclass cls, jint attribute) { return attribute >= 0 && attribute < MAX_INTS ? shellInts[attribute] : 0; }
void FN(PVRShell, SetTouch)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jboolean down) { logf_(env, "SetTouch(%g, %g, %s)", x, y, B(down)); }
void FN(PVRShell, KeyPressed)(JNIEnv *env, jclass cls, jint key) { logf_(env, "KeyPressed(%d)", key); }
void FN(PVRShell, setFieldOfViewNative)(JNIEnv *env, jobject self, jfloat fov) { logf_(env, "setFieldOfViewNative(%g)", fov); }
void FN(PVRShell, setCullingDistance)(JNIEnv *env, jobject self, jfloat distance) { logf_(env, "setCullingDistance(%g)", distance); cullingDistance = distance; }
jfloat FN(PVRShell, getCullingDistance)(JNIEnv *env, jobject self) { return cullingDistance; }
void FN(PVRShell, setFarClippingPlane)(JNIEnv *env, jobject self, jfloat plane) { logf_(env, "setFarClippingPlane(%g)", plane); }
void FN(PVRShell, setDistanceBasedScalingParams)(JNIEnv *env, jobject self, jfloat culling, jfloat min, jfloat max) {
	logf_(env, "setDistanceBasedScalingParams(%g, %g, %g)", culling, min, max);
}
