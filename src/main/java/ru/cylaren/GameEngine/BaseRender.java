/*
 * Renderer base that takes display-list frames from the game side and builds shared quad buffers
 * for animation fragments. render() hands a frame over through a one-slot blocking queue, so the
 * producer waits until the previous frame has been taken. ClearFrame and onSurfaceDestroyed empty
 * that slot. createMemBuf fills direct buffers once with one textured quad per fragment:
 * positions, texture coordinates and triangle indices, all at the fragment's own offset. Most GL
 * hooks here just return zero, false or null.
 */
package ru.cylaren.GameEngine;

import android.content.res.Resources;

import fix.android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BaseRender implements GLSurfaceView.Renderer
{
    protected IntBuffer mFixedVertexBuffer;
    protected IntBuffer mFixedTexCoordBuffer;
    protected FloatBuffer mFloatVertexBuffer;
    protected FloatBuffer mFloatTexCoordBuffer;
    protected Buffer mVertexBuffer;
    protected Buffer mTexCoordBuffer;
    protected CharBuffer mIndexBuffer;
    protected int mCoordinateSize, mCoordinateType;
    protected static final int FIXED_SIZE = 4;
    protected static final int FLOAT_SIZE = 4;
    protected static final int CHAR_SIZE = 2;
    protected int mVertBufferIndex, mIndexBufferIndex, mTextureCoordBufferIndex;
    protected boolean mUseHardwareBuffers = false;
    public GameEngine mEngine;
    
    public BaseRender(GameEngine engine)
	{
		mEngine = engine;
	}

	public void render( DisplayList.Frame frame )
	{
		// put blocks while the single slot is still full; if the thread is interrupted, the frame
		// is not queued and the call returns.
		try {mFramesToRender.put( frame ); } catch (InterruptedException e) {};	// отправляем и ждем ее разбора
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {}
	public int createShader(String vertexSource, String fragmentSource) {return 0;}
	public boolean onDrawFrame() {return false;}

	public int createRT(int width, int height) {return 0;}
	public Texture getRenderTexture( int id) {return null;}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
	ArrayBlockingQueue<DisplayList.Frame> mFramesToRender = new ArrayBlockingQueue<DisplayList.Frame>(1);
	public void onSurfaceDestroyed()
	{
		DebugLog.d("baserender","onSurfaceDestroyed");
		// Clearing also frees the slot, so a producer blocked in render() can finish its put
		// before the engine is told.
		mFramesToRender.clear();
		mEngine.onSurfaceDestroyed();
	}

	public  int setRenderPath( int i, int j, int k, int m) { return 0;}
	public void onContextDestroyed() {onDestroy();}
	public void onDestroy() {}

	public void invalidateHardwareBuffers()
	{
		mVertBufferIndex = 0;
		mIndexBufferIndex = 0;
		mTextureCoordBufferIndex = 0;
		mUseHardwareBuffers = false;
	}

    void  createMemBuf( AnimationMgr animMgr, TextureLibrary texLib, Resources resources )
    {
		// Built only once, so later calls keep the existing buffers even if the fragment count has
		// changed.
		if (mIndexBuffer != null)
			return;
    	final int numFragments = animMgr.mFragments.length;
    	// Six indices per fragment make two triangles, (0,1,2) and (0,2,3), over its four corners;
    	// fragment 2, for example, uses vertices 8 to 11 and indices 12 to 17. Char indices stop
    	// at 65535, so at most 16384 fragments fit.
    	char temp[] = new char[numFragments * 6];
		mIndexBuffer = ByteBuffer
						.allocateDirect(6 * numFragments * CHAR_SIZE )
						.order(ByteOrder.nativeOrder()).asCharBuffer();

        for (int f=0; f < numFragments; f++)
        {
        	int i = f*6;
        	int j = f*4;
            temp[i+0 ] = (char) (j + 0);
            temp[i+1 ] = (char) (j + 1);
            temp[i+2 ] = (char) (j + 2);
            temp[i+3 ] = (char) (j + 0);
            temp[i+4 ] = (char) (j + 2);
            temp[i+5 ] = (char) (j + 3);
        }
        GLES20.copyC( temp, 0, mIndexBuffer, 0, 6 * numFragments * CHAR_SIZE );

        float[] tempV = new float[numFragments * 8];
        float[] tempT = new float[numFragments * 8];
		mFloatVertexBuffer = ByteBuffer
            .allocateDirect(8 * numFragments * FLOAT_SIZE)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
		mFloatTexCoordBuffer = ByteBuffer
            .allocateDirect(8 * numFragments * FLOAT_SIZE)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer = mFloatVertexBuffer;
        mTexCoordBuffer = mFloatTexCoordBuffer;
        mCoordinateSize = FLOAT_SIZE;
        mCoordinateType = GL10.GL_FLOAT;
        int f = 0;
        int i = 0;
        for (f=0; f < numFragments; f++)
        {
        	AnimationMgr.Fragment af = animMgr.mFragments[f];
        	float face_w, face_h, u1, v1,u2,v2, x1, y1, x2, y2;
        	face_w = 1.0f;
        	face_h = 1.0f;
            v1 = 1.0f;
            v2 = 0;
            if (af.tex != null)
            { // fragment with texture
                Texture tex = texLib.preloadTexture( resources,  af.tex.resource);
                face_w = tex.fileWidth;
                face_h = tex.fileHeight;
            
                // af.u1 and af.v1 are offsets and af.u2 and af.v2 are sizes in texture pixels.
                // With a 256-pixel-wide texture, u1 64 and u2 32 give u from 0.25 to 0.375;
                // untextured fragments keep raw u values and v from 1 to 0.
                v1 = af.v1 / face_h;
                v2 = (af.v1 + af.v2) / face_h;
            }
            u1 = af.u1 / face_w;
            u2 = (af.u1 + af.u2) / face_w;
        	
            // face_w and face_h are reused as the quad's frame size: x2 or y2 when nonzero,
            // otherwise the fragment's own pixel size.
            face_w = af.x2 != 0 ? af.x2 : Math.abs(af.u2);
            face_h = af.y2 != 0 ? af.y2 : Math.abs(af.v2);

    		// Positions are normalised to the frame and centred, with y flipped. With x2 64, x1 16
    		// and u2 32, x runs from -0.25 to 0.25; with x2 zero, the quad spans -0.5 to 0.5.
    		x1 = af.x1 / face_w - 0.5f;
    		y1 = 0.5f -af.y1 / face_h;
    		x2 = (af.x1 + Math.abs(af.u2)) / face_w - 0.5f;
    		y2 = 0.5f -(af.y1 + Math.abs(af.v2)) / face_h;

    		tempV[i++] = x1;
            tempV[i++] = y1;
            tempV[i++] = x2;
            tempV[i++] = y1;
            tempV[i++] = x2;
            tempV[i++] = y2;
            tempV[i++] = x1;
            tempV[i++] = y2;    
            
            // Here i equals f*8+8. Rewinding to f*8 puts the texture pairs in the same slots as
            // their corners, and afterwards i is (f+1)*8 again, where the next fragment's vertices
            // start.
            i = f*8;
            tempT[i++] = u1;
            tempT[i++] = v1;
            tempT[i++] = u2;
            tempT[i++] = v1;
            tempT[i++] = u2;
            tempT[i++] = v2;
            tempT[i++] = u1;
            tempT[i++] = v2;
        }
        GLES20.copyF( tempV, 0, mFloatVertexBuffer, 0, tempV.length * FLOAT_SIZE );

        GLES20.copyF( tempT, 0, mFloatTexCoordBuffer, 0, tempT.length * FLOAT_SIZE );
    }

	public void ClearFrame()
	{
		mFramesToRender.clear();
	}
    
}
