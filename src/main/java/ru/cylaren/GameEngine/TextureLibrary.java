/*
 * Keeps a fixed open-addressed table of textures keyed by resource id, gives each a GL texture
 * name, and gets its pixels from KTX (ETC1) or bitmap resources onto the GPU through OpenGL ES
 * 2.0. allocateTexture registers a slot, and loadBitmap generates the GL name, reads the image
 * size and queues the texture on the TLThread loader. The loader reads compressed data or decodes
 * bitmaps off the GL thread and posts each finished texture into mResults. processLoading, called
 * on the GL thread directly or through processLoadingAll, drains mResults and issues the uploads.
 * loadAll must start the loader before anything is queued, and invalidateAll stops it and resets
 * every slot to unloaded.
 */
package ru.cylaren.GameEngine;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

public class TextureLibrary {

	Resources resources = null;
	/**
	 * The integer value divides file dimensions: 1 keeps full size, 2 halves both sides, and for
	 * KTX files each halving also skips one stored mip level.
	 */
	public static CVar vTextureGlobalScale = CVar.create("TextureGlobalScale", 1.f, "scaling down to reduce memory");
	/**
	 * When ival is above 0, processLoading builds and uploads a full mip chain for bitmap
	 * textures; ETC buffers always get a single level.
	 */
	public static CVar vMipmap = CVar.create("Mipmap", 0.f, "0,1 - off/on");

	/**
	 * Used only by decodeBitmap on the calling thread; the loader thread decodes with its own
	 * options object.
	 */
	BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	/**
	 * Filled by the TLThread constructor through glGetIntegerv, which writes into an array; it
	 * stays 0 until loadAll has run.
	 */
	public int[] maxTextureSize = new int[1];

	/**
	 * Fixed table capacity with no resizing: once all 127 slots hold a resource, addTexture
	 * returns null.
	 */
	static final int DEFAULT_SIZE = 127;
	static final boolean FAST_ETC_LOAD = false;

	/**
	 * Linear-probing hash table; a slot whose resource is -1 counts as free, and no code here sets
	 * a registered slot back to -1.
	 */
	Texture[] mTextureHash;
	// temp workspace to allocate OpenGL texture names
	int[] mTextureNameWorkspace;


	/**
	 * Parses and validates the 64-byte KTX header, leaving the stream positioned at the key/value
	 * data.
	 */
	static class KTXHeader {

		/**
		 * 12 identifier bytes plus thirteen 4-byte integers: 12 + 52 = 64.
		 */
		public static final int HEADER_LENGTH = 64;
		public static final byte[] FILE_IDENTIFIER = {
				// «KTX 11»\r\n\x1A\n
				(byte) 0xAB, 0x4B, 0x54, 0x58, 0x20, 0x31, 0x31, (byte) 0xBB,
				0x0D, 0x0A, 0x1A, 0x0A };

		// This field is used to determine if the endianness of the system
		// matches the endianness of the file. If these values do not match, then
		// all integer header fields need to be byte swapped. The value is
		// always 0x04030201.
		private static final int KTX_ENDIANNESS = 0x04030201;
		/**
		 * The byte pattern read back when the file was written in the opposite byte order to this
		 * device.
		 */
		private static final int KTX_ENDIANNESS_SWAPPED = 0x01020304;

		/**
		 * Reused on every load, so one instance must not be used by two threads at once.
		 */
		byte[] ioBufferHeader = new byte[HEADER_LENGTH];
		byte[] magic = new byte[FILE_IDENTIFIER.length];

		private int glType;
		private int glTypeSize;
		private int glFormat;
		private int glInternalFormat;
		private int glBaseInternalFormat;
		private int pixelWidth;
		private int pixelHeight;
		private int pixelDepth;
		@SuppressWarnings("unused")
		private int numberOfArrayElements;
		@SuppressWarnings("unused")
		private int numberOfFaces = 1;
		@SuppressWarnings("unused")
		private int numberOfMipmapLevels = 1;
		private int bytesOfKeyValueData;

		public KTXHeader() {
		}

		/**
		 * Reads the KTX header from the stream and validates it.
		 */
		public void load(InputStream stream) throws IOException {

			// A single read call must return all 64 bytes; a short read is treated as a bad file.
			if (stream.read(ioBufferHeader, 0, HEADER_LENGTH) != HEADER_LENGTH) {
				throw new IOException("stream.read(ioBufferHeader, 0, HEADER_LENGTH) != HEADER_LENGTH");
			}
			
			ByteBuffer buf = ByteBuffer.wrap(ioBufferHeader);
			// The byte order of all integers should be native.
			buf.order(ByteOrder.nativeOrder());

			// First, check the first several bytes of the header for the "magic"
			// signature.
			buf.get(magic);
			if (!Arrays.equals(magic, FILE_IDENTIFIER)) {
				throw new IOException("!Arrays.equals(magic, FILE_IDENTIFIER)");
			}

			// Test that we have a valid endianness
			int endianness = buf.getInt();
			boolean byteOrderNative;
			// The endianness word is read in native order, so an exact match means the file's
			// order is native and the remaining fields need no swap.
			if (endianness == KTX_ENDIANNESS) {
				byteOrderNative = true;
			} else if (endianness == KTX_ENDIANNESS_SWAPPED) {
				byteOrderNative = false;
			} else {
				throw new IOException(String.format(
						"Endianness field has an unexpected value: %08x",
						endianness));
			}
			// Flips whichever order the buffer currently has, so every later getInt reads in the
			// file's order.
			ByteOrder byteOrder = buf.order();
			if (!byteOrderNative) {
				// The endianness is not what is expected -- swap our byte order.
				if (byteOrder == ByteOrder.BIG_ENDIAN) {
					byteOrder = ByteOrder.LITTLE_ENDIAN;
				} else {
					byteOrder = ByteOrder.BIG_ENDIAN;
				}
				buf.order(byteOrder);
			}

			glType = buf.getInt();
			glTypeSize = buf.getInt();
			if (glTypeSize != 1 && glTypeSize != 2 && glTypeSize != 4) {
				throw new IOException("glTypeSize not supported: " + glTypeSize);
			}

			glFormat = buf.getInt();
			glInternalFormat = buf.getInt();
			glBaseInternalFormat = buf.getInt();
			pixelWidth = buf.getInt();
			pixelHeight = buf.getInt();
			pixelDepth = buf.getInt();
			numberOfArrayElements = buf.getInt();
			numberOfFaces = buf.getInt();
			numberOfMipmapLevels = buf.getInt();
			// Only the fields the loader needs are used afterwards: dimensions and
			// bytesOfKeyValueData, which tells how much key/value data follows the header.
			bytesOfKeyValueData = buf.getInt();
		}
	}

	/**
	 * Pre-fills every slot with a Texture object so probing never meets null, and asks bitmap
	 * decoding for 32-bit ARGB.
	 */
	public TextureLibrary(int gl_version) {
		mTextureHash = new Texture[DEFAULT_SIZE];
		for(int x=0;x<mTextureHash.length;x++){
			mTextureHash[x] = new Texture();
		}
		mTextureNameWorkspace = new int[1];
		sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/**
	 * Returns the existing slot for aResId, or registers a new one with name -1 (no GL name yet)
	 * and size 0; null only when the table is full.
	 */
	public Texture allocateTexture(int aResId){
		Texture tex = getTextureByResource( aResId);
		if (tex == null) {
			tex = addTexture( aResId, -1, 0, 0);
		}

		return tex;
	}

	public Texture allocateTexture(int aResId, boolean ETCtexture) {
		Texture tex = allocateTexture(aResId);	
		// isPNG 0 sends this texture down the KTX path in decodeBitmap, in the loader thread and
		// in processLoading.
		if(tex!=null)tex.isPNG=0;
		return tex;
	}
	
	/**
	 * Queues the texture for loading and returns at once; loaded becomes true only when
	 * processLoading has uploaded it.
	 */
	public Texture loadTexture(Resources aResources, int aResId) {
		Texture tex = allocateTexture(aResId);
		tex = loadBitmap( aResources, tex, false);
		return tex;
	}

	/**
	 * Generates the GL name and reads the image size only; loaded stays false, so a later
	 * loadTexture or processLoadingAll still queues it.
	 */
	public Texture preloadTexture(Resources aResources, int aResId) {
		Texture tex = allocateTexture( aResId);

		tex = loadBitmap( aResources, tex, true);
		return tex;
	}
		

	/**
	 * When true, loadBitmap queues with priority, which blocks the caller inside addTask until the
	 * texture is uploaded.
	 */
	public boolean waitTask = false;
	
	public void loadAll(Resources aResources , boolean wait){
		// The TLThread constructor queries GL_MAX_TEXTURE_SIZE, so this must run on a thread with
		// a current GL context.
		thread = new TLThread( aResources);
		thread.start();
	}
	
	/**
	 * Deletes GL names of loaded textures one at a time through the one-element workspace; slots
	 * keep their resource id, so they can be loaded again.
	 */
	public void deleteAll() {
		for (int i = 0; i < mTextureHash.length; i++) {
			 if (mTextureHash[i].resource!=-1 && mTextureHash[i].loaded){
				 assert (mTextureHash[i].name!=-1);
				 mTextureNameWorkspace[0] = mTextureHash[i].name;
		         mTextureHash[i].name=-1;
		         mTextureHash[i].loaded = false;
				 GLES20.glDeleteTextures( 1, mTextureNameWorkspace, 0 );
				 int er = GLES20.glGetError();
				 if (er!=GLES20.GL_NO_ERROR){
			        DebugLog.d("Texture Delete", "GLError: "+er+" ("+GLU.gluErrorString(er)+"): " + Integer.toHexString(mTextureHash[i].resource));
				 }
			 }
		}
	    
	}
	
    /**
     * After this loadBitmap queues nothing, since it checks thread for null.
     */
    public void killThread(){
		DebugLog.d("TEXTURES", "killThread");
    	if (thread!=null){
    		thread.kill();
    		thread = null;
    	}
    }
	
	public void invalidateAll(){
		
		DebugLog.d("TEXTURES", "invalidateAll");
		
		// The loader is stopped first, then GL names are deleted, then every registered slot,
		// including ones whose name was generated but never filled, is set to name -1 and unloaded
		// so the next loadBitmap generates a fresh name.
		killThread();
		
		deleteAll();
		
		for(int y=0;y<mTextureHash.length;y++)
			if (mTextureHash[y].resource!=-1){
				mTextureHash[y].name=-1;
				mTextureHash[y].loaded = false;				
			}		
		numLoadedTextures = 0;
		
	}	
	
    /**
     * For KTX textures only the header is read, to set width and height, and null is returned. For
     * bitmaps BitmapFactory decodes the resource, or only its bounds when aPreload is set, and the
     * size is divided by the global scale and clamped. Example: 2048x1024, scale 2, max 4096 gives
     * 1024x512; with max 0 it gives 0x0.
     */
    Bitmap decodeBitmap( Resources aResources,  Texture aTex, int  aMaxTextureSize, boolean aPreload )
    {
    	Bitmap bitmap;
        if(aTex.isPNG==0){        	
        	try {
				// fileWidth 0 means the header has not been read yet, so later calls skip the file
				// I/O.
				if(aTex.fileWidth==0){
		            InputStream is = aResources.openRawResource(aTex.resource);
		            try {
		            	// This is the outer sKTXHeader, used only by calls on this thread; the
		            	// loader has its own.
		            	sKTXHeader.load(is);
		            	aTex.width =  aTex.fileWidth = sKTXHeader.pixelWidth;
		            	aTex.height =  aTex.fileHeight = sKTXHeader.pixelHeight;
		            } finally {
		            	is.close();
		            }
				}
			} catch (IOException e) {
				DebugLog.e("decodeBitmap", e.getMessage());
			}
        	bitmap = null;
        	
        	
        }else{
	        sBitmapOptions.inScaled = false;
	        // With inJustDecodeBounds set, decodeResource fills outWidth and outHeight and returns
	        // null.
	        sBitmapOptions.inJustDecodeBounds = aPreload;
	        sBitmapOptions.inDither = false;
	        bitmap = BitmapFactory.decodeResource( aResources, aTex.resource, sBitmapOptions);
	        if( aPreload )
	        {
	            aTex.fileWidth  = sBitmapOptions.outWidth;
	            aTex.fileHeight = sBitmapOptions.outHeight;
	        }
	        else
	        {
	            aTex.fileWidth  = bitmap.getWidth();
	            aTex.fileHeight = bitmap.getHeight();
	        }
	        
		    int scale = vTextureGlobalScale.ival;
		    // Integer division: a 999-pixel side at scale 2 becomes 499.
		    int w = aTex.fileWidth/scale, h = aTex.fileHeight/scale;
	        
		    if(w>aMaxTextureSize)
		    	w=aMaxTextureSize;
		    
		    if(h>aMaxTextureSize)
		    	h=aMaxTextureSize;
	        	       	
	        aTex.width = w;
	        aTex.height = h;
	
	        // In preload mode bitmap is null, so rescaling happens only after a full decode.
	        if( bitmap != null && (w != aTex.fileWidth || h!=aTex.fileHeight) )
	        {
	            Bitmap tmp = Bitmap.createScaledBitmap( bitmap, w, h, true);
	            bitmap.recycle();
	            bitmap = tmp;
	        }
        }
        
        return bitmap;
    }
	
	/**
	 * Does nothing for a null, already-loaded or unregistered texture. Otherwise it generates the
	 * GL name once, reads the size through decodeBitmap and either queues the texture on the
	 * loader or, when preload is set, stops after the size.
	 */
	protected Texture loadBitmap(Resources aResources, Texture aTex,
			boolean preload) {
Bitmap bitmap;

			// aTex is null when the table is full; null is returned, as allocateTexture does.
			if (aTex != null && aTex.loaded==false && aTex.resource!=-1)// if already loaded...
			    {
						if( aTex.name == -1 ){
			                    GLES20.glGenTextures( 1, mTextureNameWorkspace, 0 );
			                    int v = GLES20.glGetError();
			                    if( v != GLES20.GL_NO_ERROR )
			                    {
			                        DebugLog.d( "Texture Load 1", "GLError: " + v + " (" + GLU.gluErrorString( v ) + "): " + Integer.toHexString( aTex.resource ) );
			                    }
						
			                    aTex.name = mTextureNameWorkspace[0];
						}
			            // pixels are decoded on the loader thread, here only the size is read
			            boolean threading = true;
			            // preload | threading is always true, so decodeBitmap only reads the size
			            // here and returns null for PNGs.
			            bitmap = decodeBitmap( aResources, aTex, maxTextureSize[0], preload | threading);
			            
			            // Every non-preload call takes this branch; with no loader running nothing
			            // is queued and the texture stays unloaded.
			            if(!preload && threading){
			            	/// multithread bitmap load
				        	if(thread!=null){
				        		// waitTask selects the priority queue, which makes addTask block
				        		// until the upload is done.
				        		thread.addTask(aTex, waitTask);
				        	}
			            }else{
						
			            if( bitmap != null )
			            {
			                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, aTex.name );
			                
			                int v = GLES20.glGetError();
					        if( v != GLES20.GL_NO_ERROR )
					        {
					            DebugLog.d( "Texture Load 2", "GLError: " + v + " (" + GLU.gluErrorString( v ) + "): " + Integer.toHexString( aTex.resource ) );
					        }
			                	        
			                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
	
			                GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );
			                v = GLES20.glGetError();
        					if( v != GLES20.GL_NO_ERROR )
        					{
        					    DebugLog.d( "Texture Load 3", "GLError: " + v + " (" + GLU.gluErrorString( v ) + "): " + Integer.toHexString( aTex.resource ) );
        					}
							bitmap.recycle();
						}
			        	// This branch is reached only when preload is true, so loaded stays false
			        	// here.
			        	aTex.loaded = !preload;
		        }
		}
					
					return aTex;
		}
		
		/**
		 * Probes from the hash slot and returns null when the id is not registered.
		 */
		public Texture getTextureByResource( int aResId) {
			int hash = getHashIndex(aResId);
			int index = findFirstKey(hash, aResId);
			Texture tex = null;
	        if (index != -1) {
	        	tex= mTextureHash[index];
	        }
	        return tex;
	    }
	    
		private int getHashIndex(int key) {
	        // Example: resource 0x7f020001 (2130837505) % 127 = 9.
	        return ((key )%mTextureHash.length);
	    }
		
		/**
		 * Walks at most the whole table from hash, wrapping around, and stops at the first slot
		 * holding key or at the first free slot. Passing key -1 therefore finds the first free
		 * slot. Stopping at a free slot is sound because registered slots are never freed.
		 * Example: slots 9 and 10 taken, a new id hashing to 9 goes to 11.
		 */
		private int findFirstKey(int hash, int key) {
			int index = -1;
			
	        for (int i = 0; i < mTextureHash.length; i++) {
	            int idx = (hash + i) % mTextureHash.length;
				if (mTextureHash[idx].resource==key) {
	                index = idx;
	                break;
	            }else
					if(mTextureHash[idx].resource==-1){
	                break;
	            	}
	        }
	        return index;
	   }
	    
		/**
		 * Performs no duplicate check, so callers look the id up first, as allocateTexture does;
		 * returns null when no slot is free.
		 */
		protected Texture addTexture( int aResId, int aName, int width, int height) {
			int hash = getHashIndex(aResId);
			int index = findFirstKey(hash, -1);
			Texture tex = null;
	        if (index != -1) {
	            mTextureHash[index].resource = aResId;
                mTextureHash[index].name = aName;
	            mTextureHash[index].width = width;
                mTextureHash[index].height = height;
	            tex = mTextureHash[index];
	            numRegisteredTextures++;
	        }
	        
			return tex;
		}
		
		public int numRegisteredTextures=0;

	/**
	 * Round-robin cursor for processLoadingAll, kept within 0 to 126.
	 */
	int lastCheckingTex = 0;
	
	/**
	 * Counts first-time uploads in processLoading (reloads excluded); invalidateAll resets it.
	 */
	public int numLoadedTextures = 0;

	TLThread thread = null;
	
	/**
	 * Background loader with two queues of 128, the priority queue always taken first. A task
	 * stays at its queue's head while it is read and is polled only after its result is posted, so
	 * the contains checks in addTask still see work in progress.
	 */
	private class TLThread extends Thread{
		
		/**
		 * sync wakes the loader on a new task or kill; syncWait wakes a priority caller in addTask
		 * when a result is posted.
		 */
		Object sync = new Object();
		Object syncWait = new Object();
		 /**
		  * volatile so the loop sees a kill set from another thread.
		  */
		 volatile boolean	kill = false;
		private ArrayBlockingQueue<Texture> mTasks = new ArrayBlockingQueue<Texture>(128);
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		public TLThread( Resources	aResources){
			// Sets the outer resources field, which processLoadingAll also passes to loadBitmap.
			resources = aResources;
			bitmapOptions.inScaled = false;
			bitmapOptions.inJustDecodeBounds = false;
			bitmapOptions.inDither = false;
	        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;			
	        
	        // This runs in the constructor, on the thread calling loadAll, so that thread needs a
	        // current GL context. Until it runs, maxTextureSize[0] is 0 and decodeBitmap clamps PNG
	        // sizes to 0.
	        GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
	        mMaxTextureSize = maxTextureSize[0];
		}
		
		/**
		 * A task being read when kill is set finishes and is posted first; the flag is checked at
		 * the top of each loop pass.
		 */
		public void kill( ) {
			kill=true;
			synchronized (sync) {
				sync.notifyAll();
			}
		}
		
		int mMaxTextureSize;
		
		/**
		 * Skips textures already loaded unless a reload path is set. put blocks while the chosen
		 * queue holds 128 tasks.
		 */
		public void addTask(Texture t, boolean priority){
			if(!t.loaded || t.reloadPath!=null){
				if(priority){
					if (mPriorityTasks.contains(t))return;
					try {
						//add texture to texture load task queue
						mPriorityTasks.put(t);
					} catch (InterruptedException e1) {
					}
				
				}else{
					// A reload is always queued, even if the texture is already waiting.
					if (t.reloadPath==null && (mTasks.contains(t) || mPriorityTasks.contains(t))) return;
					try{
						//add texture to texture load task queue
						mTasks.put(t);
					}catch (InterruptedException e1){
						
					}
				}
				
				synchronized (sync) {
					sync.notifyAll();
				}
				
				// A priority add pumps processLoading on the calling thread until t.loaded becomes
				// true, the loader is killed, or the task has left the queue with no result (a PNG
				// that did not decode), so it must be called on the GL thread. Each wait lasts at
				// most 100 ms and ends early when the loader posts a result.
				while (priority && !kill) {
					processLoading();
					// The texture has left the priority queue and is not among the results only
					// when the loader dropped it without a result.
					if (t.loaded || !mPriorityTasks.contains(t) && !mResults.contains(t))
						return;
					try {
						synchronized (syncWait) {
							syncWait.wait(100);
						}
					} catch (InterruptedException e1) {
					}
				}
			}
		}
			
		private ArrayBlockingQueue<Texture> mPriorityTasks = new ArrayBlockingQueue<Texture>(128);

			/**
			 * Holds the KTX key/value data. A length above 256 makes read throw, which the catch
			 * in run logs.
			 */
			private byte[] ioBufferMeta = new byte[256];
			/** The loader's own header, so it never shares one with decodeBitmap on the GL thread. */
			KTXHeader sKTXHeader = new KTXHeader();
			private byte[] ioBuffer = new byte[4096];
			
			/**
			 * Takes the head task, produces either a direct buffer of ETC data or a Bitmap, posts
			 * it to mResults and only then removes the task from its queue.
			 */
			public void run(){
				setName("TLThread "+this.getId());
				DebugLog.i("TLThread", "starting tid=" + getId());
				Texture task;
				 while( !kill )
				 {
					 // The priority queue is checked first, so a blocking addTask is served before
					 // ordinary loads.
					 ArrayBlockingQueue<Texture> queue = mPriorityTasks;
					 task = queue.peek();
					 if( task == null ){
						 queue = mTasks;
						 task = queue.peek(); 
					 }
					 if( task == null ){
						 try {
							 synchronized (sync) {
								 // checked again under the lock, so a task or kill notified since the
								 // peek above is not missed
								 if (!kill && mPriorityTasks.isEmpty() && mTasks.isEmpty())
									 sync.wait();
								 continue;
							 }
						 } catch (InterruptedException e) {
							 continue;
						 }
					 }
					 
					 // Drops tasks that were uploaded while waiting, unless they carry a reload.
					 if(task.loaded && task.reloadPath==null){
						 queue.poll();
						 continue;
					 }
					 
					if(task.isPNG==0){
					 InputStream is = null;
					 try {
						long dTime = SystemClock.uptimeMillis();
						is = resources.openRawResource(task.resource);
						sKTXHeader.load(is);
						// Rounds up to a multiple of 4: 13 becomes 16, and 16 stays 16.
						int keyValueLength = (sKTXHeader.bytesOfKeyValueData + 3) & ~3;
						int bytesRead=is.read(ioBufferMeta, 0, keyValueLength);
						if(bytesRead != keyValueLength) throw new IOException("stream.read(ioBufferMeta, 0, keyValueLength) != keyValueLength");
						
						ByteBuffer buf = ByteBuffer.allocate(4).order(
								ByteOrder.nativeOrder());
						bytesRead = is.read(buf.array(), 0, buf.capacity());
						if(bytesRead != buf.capacity())
							throw new IOException("stream.read(buf.array(), 0, 4) != 4");
						// Each mip level in a KTX file is preceded by a 4-byte imageSize.
						int imageSize = buf.getInt();
			

					    int scale = vTextureGlobalScale.ival;
				        sKTXHeader.pixelWidth /= scale;
				        sKTXHeader.pixelHeight /= scale;
				        
				        // Each halving of the scale skips one level's bytes and reads the next level's
				        // imageSize, which the KTX layout puts before each level's data.
				        for (int s = scale; s > 1; s /= 2) {
				            // skip the larger level, the next mip level is used
				            int rem = 0, x = 0;
				            // Example: scale 4 skips level 0 at s=4 and level 1 at s=2, then stops
				            // at s=1 and reads level 2, matching the dimensions divided by 4.
				            while (x < imageSize) {
				                rem = Math.min(ioBuffer.length, imageSize - x);
				                bytesRead = is.read(ioBuffer, 0, rem);
				                if(bytesRead != rem) throw new IOException("Unable to read KTX file data.mip");
				                x += rem;
				            }
				            buf.position(0);
							bytesRead = is.read(buf.array(), 0, buf.capacity());
							if(bytesRead != buf.capacity())
								throw new IOException("stream.read(buf.array(), 0, 4) != 4.mip");
							imageSize = buf.getInt();
	
				        }
				        
				        // A direct buffer, as the ETC1 upload in processLoading reads it through
				        // the GL call.
				        ByteBuffer data = ByteBuffer.allocateDirect(imageSize).order(ByteOrder.nativeOrder());
			
						int rem = 0, x = 0;
						while (x < imageSize) {
							rem = Math.min(ioBuffer.length, imageSize - x);
							bytesRead = is.read(ioBuffer, 0, rem);
							if(bytesRead != rem) throw new IOException("Unable to read KTX file data.");
							data.put(ioBuffer, 0, rem);
							x += rem;
						}
						// Rewound so the upload reads from the first block.
						data.position(0);
						task.width  = task.fileWidth= sKTXHeader.pixelWidth;
			            task.height = task.fileHeight= sKTXHeader.pixelHeight;
			            task.buffer = data;
			            dTime = (SystemClock.uptimeMillis()-dTime);
				        DebugLog.d("decodeETC ", ""+task.width+","+task.height+","+Integer.toHexString( task.resource )+","+dTime);
			
					} catch (Exception ex) {
						 // The task is still posted below because isPNG is 0; processLoading then
						 // finds no buffer, uploads nothing and marks it loaded.
						 DebugLog.e("decodeETC ", ""+task.width+","+task.height+","+Integer.toHexString( task.resource )+ex.getMessage());
			            
					} finally {
						try {
							if (is != null) is.close();
						} catch (IOException e) {
						}
					}
					} else {
						Bitmap b = null;
						// Reloads read a file path: bounds first, then a power-of-two sample size
						// so both sides fit within min(512, max size). Example: 3000x2000 gives
						// s=8 (375x250), and the result is then stretched to a fixed 256x256.
						if (task.reloadPath != null) {
							bitmapOptions.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(task.reloadPath,
									bitmapOptions);

							int width = bitmapOptions.outWidth;
							int height = bitmapOptions.outHeight;
							// Load it as a smaller scale
							int s = 1;
							int sTex = 512;

							int size = sTex < mMaxTextureSize ? sTex
									: mMaxTextureSize;

							while (width / s > size || height / s > size) {
								s *= 2;
							}

							bitmapOptions.inJustDecodeBounds = false;
							bitmapOptions.inSampleSize = s;
							b = BitmapFactory.decodeFile(task.reloadPath,
									bitmapOptions);
							// Reset so later resource decodes are not subsampled.
							bitmapOptions.inSampleSize = 1;
							if(b!=null){
								Bitmap b2 = Bitmap.createScaledBitmap(b, 256, 256,
										true);
								b.recycle();
								b = b2;
							}
						} else {

						b = BitmapFactory.decodeResource(resources,
								task.resource, bitmapOptions);

					}
					if (b != null) {
	
						int w, h;
						int fw = b.getWidth();
						int fh = b.getHeight();
	
						// Same scaling and clamping as decodeBitmap: a 1024x1024 bitmap at scale 2
						// becomes 512x512.
						int scale = vTextureGlobalScale.ival;
	
						w = fw / scale;
						h = fh / scale;
	
						if (w > mMaxTextureSize)
							w = mMaxTextureSize;
	
						if (h > mMaxTextureSize)
							h = mMaxTextureSize;
	
						if (w != fw || h != fh) {
							Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
							b.recycle();
							b = tmp;
						}
	
						// From here the bitmap belongs to processLoading, which recycles it after
						// upload.
						task.bitmap = b;
	
						DebugLog.d("decodeBitmap ", "" + w + "," + h + ","
								+ Integer.toHexString(task.resource));
					} else
						task.bitmap = null; // notify that the bitmap is
												// skipped
					}
					 
					// A bitmap that failed to decode is not posted; the priority wait in addTask
					// detects this.
					if(task.isPNG==0 || task.bitmap!=null)
				 {
					 
					 try {
						// processLoading() picks this task up and
						// uploads it to the GPU
						 mResults.put(task); 
		        		synchronized (syncWait) {
							syncWait.notifyAll();
						} 
					} catch (InterruptedException e) {
					} // add texture to completed task queue					
				 }
					// Removed only after posting, so duplicate checks and the priority wait see
					// the task until its result exists.
					queue.poll();
    		     }
			}
	}
	
	/**
	 * Capacity 2 limits how many decoded bitmaps or buffers wait in memory for upload.
	 */
	public ArrayBlockingQueue<Texture> mResults = new ArrayBlockingQueue<Texture>(2);

	/**
	 * Must run on the GL thread. Each result is uploaded if it is not yet loaded and has data, has
	 * any reload applied and its memory released, and is then marked loaded and polled. The loop
	 * keeps going while the loader adds results.
	 */
	public void processLoading(){// here the task queue is checked
		final ArrayBlockingQueue<Texture> localQueue = mResults;
			
			Texture t;
			while( (t = localQueue.peek()) != null ){
				if( t.bitmap != null || t.buffer != null)
				    if (t.loaded==false)
				 {// if bitmap or buffer is avaible
					  DebugLog.d("loadTexture ", ""+t.width+","+t.height+","+Integer.toHexString(t.resource));
			        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, t.name );
			        int v = GLES20.glGetError();
			        if( v != GLES20.GL_NO_ERROR )
			        {
			            DebugLog.d( "Texture Load 2", "GLError: " + v + " (" + GLU.gluErrorString( v ) + "): " + Integer.toHexString( t.resource ) );
			        }
		                	        
			        // Set texture clamp mode to repeat.
			        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);   
			        boolean mipmapOn = vMipmap.ival>0;
					
					// Each level is uploaded from the current bitmap, which is then replaced by a
					// half-size copy. Example: 256x64 gives 9 levels, from 256x64 down through 4x1
					// and 2x1 to 1x1.
					if (mipmapOn && t.bitmap != null) {
						
					        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
					        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					        
						// upload each level, halving the bitmap down to 1x1
						int level = 0;
						int height = t.bitmap.getHeight();
						int width = t.bitmap.getWidth();
						while (true) {
							GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, level, t.bitmap, 0 );
							v = GLES20.glGetError();
					        if( v != GLES20.GL_NO_ERROR )
					        {
					            DebugLog.d( "Texture Load 3", "GLError: " + v + " (" + GLU.gluErrorString( v ) + "): " + Integer.toHexString( t.resource ) );
					        }
							// Stops only after the 1x1 level is uploaded; a side that has reached
							// 1 stays at 1 while the other keeps halving.
							if (height == 1 && width == 1)
								break;

							height >>= 1;
							width >>= 1;
							if (height < 1)
								height = 1;
							if (width < 1)
								width = 1;
							Bitmap bmp2 = Bitmap.createScaledBitmap(t.bitmap,
									width, height, true);
							t.bitmap.recycle();
							t.bitmap = bmp2;

							level++;
						}
					} else {
						// actual texture load to the GPU
				        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);   
						
				        if( t.buffer != null){
					        ETC1Util.ETC1Texture etc1Texture = 
					        		new ETC1Util.ETC1Texture(t.width, t.height, t.buffer);
							// GL_RGB and GL_UNSIGNED_BYTE are the format and type ETC1Util uses
							// when the device lacks ETC1 support and it decodes the data in
							// software.
							ETC1Util.loadTexture( GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, etc1Texture );
				        }else
							if( t.bitmap != null)
				        		GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, t.bitmap, 0 );
			        
			        v = GLES20.glGetError();
			        		        if( v != GLES20.GL_NO_ERROR )
			        		        {
			        		            DebugLog.d( "Texture Load 3", "GLError: " + v + " (" + GLU.gluErrorString( v ) + "): " + Integer.toHexString( t.resource ) );
			        		        }
					}
			        
				}
				// A reload replaces level 0 with the 256x256 bitmap from the loader and does not
				// count toward numLoadedTextures.
				if( t.reloadPath!=null )
			    {// Reload
				      
					t.reloadPath = null;
			        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, t.name );
			        int v = GLES20.glGetError();
			        if( v != GLES20.GL_NO_ERROR )
			        {
			            DebugLog.d( "Texture reload 1", "GLError: " + v + " (" + GLU.gluErrorString( v ) + "): " + Integer.toHexString( t.resource ) );
			        }
		                	        
			        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	
			        if( t.bitmap != null)
			        	GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, t.bitmap, 0 );
			        
			        v = GLES20.glGetError();
			        if( v != GLES20.GL_NO_ERROR )
			        {
			            DebugLog.d( "Texture reload 2", "GLError: " + v + " (" + GLU.gluErrorString( v ) + "): " + Integer.toHexString( t.resource ) );
			        }
			        
				
			    }else {
			        numLoadedTextures++;
				}
				// Freed here so neither pixels nor ETC data stay in memory once they are on the
				// GPU.
				if( t.bitmap != null ) {
					t.bitmap.recycle();
					t.bitmap = null;
				}
				if (t.buffer != null) {
					t.buffer = null;
				}

				DebugLog.d("NUM LOADED TEXTURES", ""+numLoadedTextures+"");
			 // Set even when nothing was uploaded, so the task is not queued again.
			 t.loaded = true;
			 mResults.poll();
			}
	}
	
	/**
	 * Scans up to 16 slots from the cursor, queues the first registered unloaded one, then drains
	 * results. Requeueing a slot that is already waiting is ignored by addTask. Example: cursor
	 * 126 checks slot 126, then wraps to 0.
	 */
	public void processLoadingAll(){
		for(int i=0;i<16;i++){
			int t = lastCheckingTex++;
			lastCheckingTex %= mTextureHash.length;
			if (mTextureHash[t].resource!=-1 && !mTextureHash[t].loaded) {
				loadBitmap(resources, mTextureHash[t], false);
				break;
			}
		}
		processLoading();
	}
	
	/**
	 * Used only by decodeBitmap on the calling thread; TLThread keeps a separate instance.
	 */
	KTXHeader sKTXHeader = new KTXHeader();

    ///////////////////////////////////////////////////////////
    /// ETC1 texture
    ///////////////////////////////////////////////////////////
    
    public static ByteBuffer preloadETCTexture(Resources res, int res_id) throws IOException {
        // Maps the resource's byte range read-only, using the start offset inside the containing
        // file, so the data is not copied onto the heap.
        AssetFileDescriptor fd = res.openRawResourceFd(res_id);
        FileInputStream fis = fd.createInputStream();
        MappedByteBuffer b;
        try {
            // Load pixels
            FileChannel fc = fis.getChannel();
            b = fc.map(FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getLength());
        } finally {
            // the mapping stays valid once the stream and its descriptor are closed
            fis.close();
        }
        
        // Shorter than a PKM header cannot hold a valid file.
        if (fd.getLength() < ETC1.ETC_PKM_HEADER_SIZE) {
			throw new IOException("Unable to read PKM file header.");
		}
		
		// Validates the PKM header at the buffer's current position, which is 0 right after
		// mapping.
		if (!ETC1.isValid(b)) {
			throw new IOException("Not a PKM file.");
		}
        return b;
}
	    public static ETC1Util.ETC1Texture createETCTexture(Resources res, int res_id) throws IOException 
	    { 		
            // Width and height come from the PKM header, then the position moves past it so the
            // texture's data begins at the first compressed block.
            ByteBuffer b = preloadETCTexture(res, res_id);
			
			int w = ETC1.getWidth(b);
			int h = ETC1.getHeight(b);

			b.position(ETC1.ETC_PKM_HEADER_SIZE);
			
			return new ETC1Util.ETC1Texture(w, h, b);
	    }
    
    /**
     * Sets reloadPath and queues the texture normally; the loader decodes the file and
     * processLoading replaces the texture image. Nothing happens while no loader is running.
     */
    public void UpdateTexture(Texture tex, String selectedImagePath) {
    	if (thread!=null){
    		tex.reloadPath = selectedImagePath;
    		thread.addTask(tex, false);	
    	}
	}
    
};
