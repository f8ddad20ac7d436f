/*
 * Native side of ru.cylaren.Pingvin.Engine (library "engine").
 * init() is handed the CRC of the APK's classes.dex (0 for debuggable builds) and keeps it;
 * the Java side reads no result of either call.
 */
#include <jni.h>

static jlong sCrc;

JNIEXPORT void JNICALL
Java_ru_cylaren_Pingvin_Engine_init(JNIEnv *env, jobject thiz, jlong crc)
{
	sCrc = crc;
}

JNIEXPORT void JNICALL
Java_ru_cylaren_Pingvin_Engine_save(JNIEnv *env, jobject thiz)
{
}
