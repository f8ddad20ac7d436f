/*
 * Native rendering helpers implemented in the fix-GLES20 library, which the static block loads
 * when the class is first initialized. The private constructor keeps the class a holder of static
 * methods.
 */
package fix.android.opengl;

import java.nio.Buffer;

public class GLES20
{
	private GLES20()
	{
	}

	static
	{
		// If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError
		// before any native method runs.
		System.loadLibrary("fix-GLES20");
	}

    public static native void drawSprites(
    		int count, float[] ourVertices, int[] textures, int[] indices
    );
    public static native void copyF(
    		float[] src, int dp, Buffer buf, int bp, int count
    );
    public static native void copyC(
    		char[] src, int dp, Buffer buf, int bp, int count
    );
    public static native void copyB(
    		byte[] src, int dp, Buffer buf, int bp, int count
    );
    public static native void sort2(int[] pairs, int count);
    public static native void glDrawElements(int mode, int count, int type, int offset);
    public static native void glVertexAttribPointer(
    		int index, int size, int type, boolean normalized, int stride, int offset
    );

}
