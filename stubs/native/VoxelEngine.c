/*
 * Stand-in for the game's native engine, libVoxelEngine.so, which is not part of this repository.
 * It runs no game: each native method that the Java layer declares prints one line, its name and
 * arguments, through Java's System.out, and answers with a plain value where it must answer
 * (the Full market build: final, not Lite, not Amazon, a Google Play build; no ads from Applifier
 * or AdMob rectangles, banner network 0).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define VOXEL(name) Java_com_brinerix_Voxel_##name

static void say(JNIEnv *env, const char *format, ...)
{
	char line[8192];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jclass stream = (*env)->GetObjectClass(env, out);
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out,
		(*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, stream);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, system);
}

/* Appends a Java string (or "null") to buffer, keeping it terminated. */
static void append(JNIEnv *env, char *buffer, size_t size, jstring value)
{
	size_t used = strlen(buffer);
	if (value == NULL)
	{
		snprintf(buffer + used, size - used, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(buffer + used, size - used, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size)
{
	buffer[0] = '\0';
	append(env, buffer, size, value);
	return buffer;
}

static void say_void(JNIEnv *env, const char *name)
{
	say(env, "%s()", name);
}

/* VoxelEngine */
JNIEXPORT jstring JNICALL VOXEL(VoxelEngine_reverseCrc)(JNIEnv *env, jclass c, jint checksum)
{
	say(env, "reverseCrc(%d)", checksum);
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL VOXEL(VoxelEngine_setLanguage)(JNIEnv *env, jclass c, jstring language, jstring defaultLanguage)
{
	char a[256], b[256];
	say(env, "setLanguage(%s, %s)", text(env, language, a, sizeof a), text(env, defaultLanguage, b, sizeof b));
}

JNIEXPORT void JNICALL VOXEL(VoxelEngine_backPressed)(JNIEnv *env, jclass c) { say_void(env, "backPressed"); }
JNIEXPORT void JNICALL VOXEL(VoxelEngine_powerPressed)(JNIEnv *env, jclass c) { say_void(env, "powerPressed"); }
JNIEXPORT void JNICALL VOXEL(VoxelEngine_menuPressed)(JNIEnv *env, jclass c) { say_void(env, "menuPressed"); }
JNIEXPORT void JNICALL VOXEL(VoxelEngine_webViewPageFinished)(JNIEnv *env, jclass c) { say_void(env, "webViewPageFinished"); }
JNIEXPORT void JNICALL VOXEL(VoxelEngine_webViewHide)(JNIEnv *env, jclass c) { say_void(env, "webViewHide"); }
JNIEXPORT void JNICALL VOXEL(VoxelEngine_didUpgradeFromLite)(JNIEnv *env, jclass c) { say_void(env, "didUpgradeFromLite"); }

JNIEXPORT void JNICALL VOXEL(VoxelEngine_didRateMyApp)(JNIEnv *env, jclass c, jboolean status)
{
	say(env, "didRateMyApp(%s)", status ? "true" : "false");
}

JNIEXPORT void JNICALL VOXEL(VoxelEngine_didAcceptFastForwardUpsell)(JNIEnv *env, jclass c, jboolean status)
{
	say(env, "didAcceptFastForwardUpsell(%s)", status ? "true" : "false");
}

/* Defines */
JNIEXPORT jboolean JNICALL VOXEL(Defines_IsVoxelEngineFinalBuild)(JNIEnv *env, jclass c) { say_void(env, "IsVoxelEngineFinalBuild"); return JNI_TRUE; }
JNIEXPORT jboolean JNICALL VOXEL(Defines_IsVoxelEngineLiteVersion)(JNIEnv *env, jclass c) { say_void(env, "IsVoxelEngineLiteVersion"); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL VOXEL(Defines_IsVoxelEngineAmazonBuild)(JNIEnv *env, jclass c) { say_void(env, "IsVoxelEngineAmazonBuild"); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL VOXEL(Defines_IsNotGooglePlayStoreBuild)(JNIEnv *env, jclass c) { say_void(env, "IsNotGooglePlayStoreBuild"); return JNI_FALSE; }

/* VoxelGLSurfaceView and VoxelRenderer */
JNIEXPORT void JNICALL VOXEL(VoxelGLSurfaceView_touchEvent)(JNIEnv *env, jclass c, jint eventId, jint touchId, jfloat timestamp, jfloat x, jfloat y)
{
	say(env, "touchEvent(%d, %d, %g, %g, %g)", eventId, touchId, timestamp, x, y);
}

JNIEXPORT void JNICALL VOXEL(VoxelRenderer_pauseGamePlay)(JNIEnv *env, jclass c) { say_void(env, "pauseGamePlay"); }
JNIEXPORT void JNICALL VOXEL(VoxelRenderer_nativeInit)(JNIEnv *env, jclass c) { say_void(env, "nativeInit"); }
JNIEXPORT void JNICALL VOXEL(VoxelRenderer_nativeRender)(JNIEnv *env, jclass c) { say_void(env, "nativeRender"); }
JNIEXPORT void JNICALL VOXEL(VoxelRenderer_nativePause)(JNIEnv *env, jclass c) { say_void(env, "nativePause"); }
JNIEXPORT void JNICALL VOXEL(VoxelRenderer_nativeResume)(JNIEnv *env, jclass c) { say_void(env, "nativeResume"); }

JNIEXPORT void JNICALL VOXEL(VoxelRenderer_nativeResize)(JNIEnv *env, jclass c, jint w, jint h)
{
	say(env, "nativeResize(%d, %d)", w, h);
}

/* URLThreadedConnection */
JNIEXPORT void JNICALL VOXEL(URLThreadedConnection_urlThreadedConnectionCompleted)(JNIEnv *env, jclass c, jint identifier, jstring result)
{
	char body[6144];
	say(env, "urlThreadedConnectionCompleted(%d, %s)", identifier, text(env, result, body, sizeof body));
}

/* VoxelAdsHandler */
JNIEXPORT jboolean JNICALL VOXEL(VoxelAdsHandler_ShowAdMobForRectAds)(JNIEnv *env, jclass c) { say_void(env, "ShowAdMobForRectAds"); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL VOXEL(VoxelAdsHandler_ShowApplifierInterstitial)(JNIEnv *env, jclass c) { say_void(env, "ShowApplifierInterstitial"); return JNI_FALSE; }
JNIEXPORT jint JNICALL VOXEL(VoxelAdsHandler_GetAdNetworkForBanner)(JNIEnv *env, jclass c) { say_void(env, "GetAdNetworkForBanner"); return 0; }

/* FacebookConnection */
JNIEXPORT void JNICALL VOXEL(FacebookConnection_FacebookError)(JNIEnv *env, jclass c, jint errorCode)
{
	say(env, "FacebookError(%d)", errorCode);
}

JNIEXPORT void JNICALL VOXEL(FacebookConnection_DoCancelLogin)(JNIEnv *env, jclass c) { say_void(env, "DoCancelLogin"); }

JNIEXPORT void JNICALL VOXEL(FacebookConnection_FacebookPostComplete)(JNIEnv *env, jclass c, jboolean success)
{
	say(env, "FacebookPostComplete(%s)", success ? "true" : "false");
}

JNIEXPORT void JNICALL VOXEL(FacebookConnection_DidLogin)(JNIEnv *env, jclass c, jlong userId, jstring firstName, jstring fullName, jstring picUrl)
{
	char a[256], b[256], p[1024];
	say(env, "DidLogin(%lld, %s, %s, %s)", (long long)userId, text(env, firstName, a, sizeof a),
		text(env, fullName, b, sizeof b), text(env, picUrl, p, sizeof p));
}

JNIEXPORT void JNICALL VOXEL(FacebookConnection_ProcessFriends)(JNIEnv *env, jclass c, jlongArray ids, jobjectArray names, jobjectArray pics)
{
	char line[7000];
	char number[32];
	jsize count = (*env)->GetArrayLength(env, ids);
	jlong *values = (*env)->GetLongArrayElements(env, ids, NULL);
	strcpy(line, "[");
	for (jsize i = 0; i < count; i++)
	{
		snprintf(number, sizeof number, i ? ", %lld" : "%lld", (long long)values[i]);
		strncat(line, number, sizeof line - strlen(line) - 1);
	}
	(*env)->ReleaseLongArrayElements(env, ids, values, JNI_ABORT);
	jobjectArray lists[2] = { names, pics };
	for (int l = 0; l < 2; l++)
	{
		strncat(line, "], [", sizeof line - strlen(line) - 1);
		for (jsize i = 0; i < count; i++)
		{
			if (i)
				strncat(line, ", ", sizeof line - strlen(line) - 1);
			jstring item = (jstring)(*env)->GetObjectArrayElement(env, lists[l], i);
			append(env, line, sizeof line, item);
			(*env)->DeleteLocalRef(env, item);
		}
	}
	say(env, "ProcessFriends(%s])", line);
}

/* TwitterConnection */
JNIEXPORT void JNICALL Java_com_twitter_TwitterConnection_TwitterUserLoggedIn(JNIEnv *env, jclass c, jlong id)
{
	say(env, "TwitterUserLoggedIn(%lld)", (long long)id);
}

JNIEXPORT void JNICALL Java_com_twitter_TwitterConnection_TweetSendComplete(JNIEnv *env, jclass c, jboolean success)
{
	say(env, "TweetSendComplete(%s)", success ? "true" : "false");
}
