package fix.android.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import org.junit.Test;

public class GLES20Test {

	@Test
	public void sort2OrdersPairsByKeyKeepingEachIndex() {
		// (key, index) pairs as SceneNDK fills them; the last pair lies beyond count
		int[] pairs = { 5, 1, 2, 2, 10000, 3, 2, 4, 1, 5, 0, 6 };
		GLES20.sort2(pairs, 5);
		assertArrayEquals(new int[] { 1, 5, 2, 2, 2, 4, 5, 1, 10000, 3, 0, 6 }, pairs);
	}

	@Test
	public void copyFillsDirectBufferAsBaseRenderCallsIt() {
		// count is in bytes: BaseRender passes length * CHAR_SIZE / FLOAT_SIZE
		char[] idx = { 0, 1, 2, 0, 2, 3 };
		CharBuffer cb = ByteBuffer.allocateDirect(6 * 2).order(ByteOrder.nativeOrder()).asCharBuffer();
		GLES20.copyC(idx, 0, cb, 0, 6 * 2);
		assertEquals(3, cb.get(5));
		float[] v = { -0.5f, 0.5f, 0.5f, 0.5f };
		FloatBuffer fb = ByteBuffer.allocateDirect(4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		GLES20.copyF(v, 0, fb, 0, 4 * 4);
		assertEquals(0.5f, fb.get(3), 0);
		assertEquals(-0.5f, fb.get(0), 0);
	}
}
