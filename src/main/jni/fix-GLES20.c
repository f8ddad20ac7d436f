/*
 * Native side of fix.android.opengl.GLES20 (library "fix-GLES20"): the sort and the array to
 * direct buffer copies. The drawing natives belong to the renderer and are not here.
 */
#include <jni.h>
#include <stdlib.h>

static int comparePairs(const void *a, const void *b)
{
	const jint *pa = (const jint *)a;
	const jint *pb = (const jint *)b;
	// by key, then by index so equal keys keep their order
	if (pa[0] != pb[0])
		return pa[0] < pb[0] ? -1 : 1;
	if (pa[1] != pb[1])
		return pa[1] < pb[1] ? -1 : 1;
	return 0;
}

/* pairs holds count (key, index) pairs, sorted by key ascending in place */
JNIEXPORT void JNICALL
Java_fix_android_opengl_GLES20_sort2(JNIEnv *env, jclass cls, jintArray pairs, jint count)
{
	if (count <= 1)
		return;
	jint *p = (*env)->GetPrimitiveArrayCritical(env, pairs, NULL);
	qsort(p, count, 2 * sizeof(jint), comparePairs);
	(*env)->ReleasePrimitiveArrayCritical(env, pairs, p, 0);
}

/*
 * dp: first array element, bp: first buffer element (of the array's element type),
 * count: bytes to copy (BaseRender passes length * FLOAT_SIZE / CHAR_SIZE).
 */
JNIEXPORT void JNICALL
Java_fix_android_opengl_GLES20_copyF(JNIEnv *env, jclass cls, jfloatArray src, jint dp, jobject buf, jint bp, jint count)
{
	jfloat *dst = (jfloat *)(*env)->GetDirectBufferAddress(env, buf);
	(*env)->GetFloatArrayRegion(env, src, dp, count / sizeof(jfloat), dst + bp);
}

JNIEXPORT void JNICALL
Java_fix_android_opengl_GLES20_copyC(JNIEnv *env, jclass cls, jcharArray src, jint dp, jobject buf, jint bp, jint count)
{
	jchar *dst = (jchar *)(*env)->GetDirectBufferAddress(env, buf);
	(*env)->GetCharArrayRegion(env, src, dp, count / sizeof(jchar), dst + bp);
}

JNIEXPORT void JNICALL
Java_fix_android_opengl_GLES20_copyB(JNIEnv *env, jclass cls, jbyteArray src, jint dp, jobject buf, jint bp, jint count)
{
	jbyte *dst = (jbyte *)(*env)->GetDirectBufferAddress(env, buf);
	(*env)->GetByteArrayRegion(env, src, dp, count, dst + bp);
}
