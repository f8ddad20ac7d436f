package ru.cylaren.GameEngine;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * One slot of the TextureLibrary: resource is -1 while the slot is free and name is -1 until GL
 * has generated the texture. isPNG is 0 for a KTX (ETC1) texture.
 */
public class Texture {
	public int resource = -1;
	public int name = -1;
	public int width;
	public int height;
	public int fileWidth;
	public int fileHeight;
	public int isPNG = 1;
	public boolean loaded = false;
	public Bitmap bitmap;
	public ByteBuffer buffer;
	public String reloadPath;
}
