package ru.cylaren.GameEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import com.solsavex.penguinjump.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The texture table and its loader thread, as the renderer drives them on its GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureLibraryTest {
	TextureLibrary lib = new TextureLibrary(2);

	@After
	public void stop() {
		lib.killThread();
		TextureLibrary.vTextureGlobalScale.set(1);
	}

	@Test
	public void aTextureBeyondTheFullTableIsNotLoaded() {
		for (int id = 1; id <= TextureLibrary.DEFAULT_SIZE; ++id)
			assertNotNull(lib.allocateTexture(id));
		assertNull(lib.loadTexture(RuntimeEnvironment.getApplication().getResources(), 1000));
	}

	@Test
	public void aWaitedForPictureThatDoesNotDecodeEndsTheWait() throws Exception {
		lib.loadAll(RuntimeEnvironment.getApplication().getResources(), false);
		lib.waitTask = true;
		// as on a device, data that is no picture decodes to null; a sound is such data
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Thread gl = new Thread() {
			public void run() {
				lib.loadTexture(lib.resources, R.raw.flyfish);
			}
		};
		gl.start();
		gl.join(10000);
		assertFalse(gl.isAlive());
		assertFalse(lib.getTextureByResource(R.raw.flyfish).loaded);
	}

	/**
	 * A 16x16 ETC1 KTX with its three mip levels read at a quarter of its size gives the 4x4
	 * level: one 8-byte block.
	 */
	@Test
	public void aKtxReadAtAQuarterOfItsSizeIsItsThirdMipLevel() throws Exception {
		ByteBuffer ktx = ByteBuffer.allocate(64 + 4 + 128 + 4 + 32 + 4 + 8).order(ByteOrder.nativeOrder());
		ktx.put(TextureLibrary.KTXHeader.FILE_IDENTIFIER).putInt(0x04030201);
		// type, type size, format, internal format (ETC1), base format, 16 x 16, depth, array
		// elements, faces, mip levels, key/value bytes
		for (int v : new int[] { 0, 1, 0, 0x8D64, 0x1907, 16, 16, 0, 0, 1, 3, 0 })
			ktx.putInt(v);
		for (int size : new int[] { 128, 32, 8 }) {
			ktx.putInt(size);
			ktx.position(ktx.position() + size);
		}
		final byte[] bytes = ktx.array();
		Resources app = RuntimeEnvironment.getApplication().getResources();
		Resources res = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(bytes);
			}
		};
		TextureLibrary.vTextureGlobalScale.set(4);
		lib.loadAll(res, false);
		Texture tex = lib.allocateTexture(1, true);
		lib.loadBitmap(res, tex, false);
		long end = System.currentTimeMillis() + 10000;
		while (lib.mResults.peek() != tex && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(4, tex.width);
		assertEquals(4, tex.height);
		assertEquals(8, tex.buffer.capacity());
	}
}
