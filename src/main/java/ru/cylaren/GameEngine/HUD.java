/*
 * Builds an immediate-mode overlay UI. Input callbacks record per-finger touch, move and release
 * state as bitmasks. Each frame the game calls widget methods (buttons, vertical sliders,
 * pictures, wrapped text) that test that state and write primitives into the current DisplayList
 * frame. Setters such as setColor, setRenderLayer, setAngle and setFrame affect only the next
 * picture, since each draw resets them. startFrame and stopFrame bracket a frame: presses and the
 * back key last until stopFrame, and modal levels are recounted from startFrame through setModal
 * calls.
 */
package ru.cylaren.GameEngine;

import android.util.SparseIntArray;

public class HUD {
	public int defaultLayer;
	public SoundSystem.Sound select_snd;
	public static final int TEXT_LEFT = 0;
	public static final int TEXT_CENTER = 1;
	public static final int TEXT_RIGHT = 2;
	
	/**
	 * doPicture multiplies x and w by sw and y and h by sh, so widget coordinates are in units
	 * scaled by these.
	 */
	float sw,sh;
	GameEngine mEngine;
	HUD(GameEngine engine)
	{
		this.mEngine = engine;
	}
	
	public Context context = new Context();
	public class Context
	{
		public DisplayList.Frame frame;
		public Object prims[];		
		/**
		 * Finger indices must be below this, and each finger also owns one bit in the masks below.
		 */
		static final int NUM_FINGERS = 16;
		public float touchX[] = new float[NUM_FINGERS];
		public float touchY[] = new float[NUM_FINGERS];
		public float moveX[] = new float[NUM_FINGERS];
		public float moveY[] = new float[NUM_FINGERS];
		/**
		 * Bit n of each mask belongs to finger n; the widgets read only bit 0.
		 */
		public int wasTouched = 0;
		public int wasMoved = 0;
		public int wasPressed = 0;
		public boolean wasKeyBack = false;
		public int animFrame = 0;
		/**
		 * Vertical scale and offset applied to y and h in both hit tests and drawing; 1 and 0
		 * leave them unchanged.
		 */
		public float scizorY1 = 1f;
		public float scizorY2 = 0f;
		/**
		 * curModal counts setModal calls this frame, and maxModal keeps the deepest level reached;
		 * only widgets at that level get input.
		 */
		public int curModal = -1;
		int maxModal = -1;
		public boolean checkBack = false;
		long prevTime=0;
		public int curLayer=defaultLayer;
		float curAngle = 0;
		public int curShader = 0;
		public Texture forceTex2 = null;
		public int textLayout = TEXT_LEFT;
		public float textXmax = 1.f;
		
		
		void onTouch(float x, float y, int finger)
		{
			touchX[finger] = x;
			touchY[finger] = y;
			wasTouched |= 1<<finger;
		}
		
		/**
		 * A moving finger stops counting as touched, so buttons drop their held frame while it
		 * drags.
		 */
		void onMove(float x, float y, int finger)
		{
			moveX[finger] = x;
			moveY[finger] = y;
			wasMoved |= 1<<finger;
			wasTouched &= ~(1<<finger);
		}
		
		void onUp(float x, float y, int finger)
		{
			// A release counts as a press only if the finger never moved: with finger 2 moved,
			// 1<<2 & ~0b100 gives 0, so bit 2 of wasPressed is cleared.
			int pressBit = 1<<finger & ~wasMoved;
			wasPressed = (wasPressed&~(1<<finger))|pressBit;
			wasMoved &= ~(1<<finger);
			wasTouched &= ~(1<<finger);
		}
		
		boolean isOverlap(float x, float y, float w, float h, float xo, float yo)
		{
			// Uses the same vertical transform as doPicture; for example x=0.5 and w=0.2 with no
			// transform accept xo from 0.4 to 0.6.
			y = scizorY1*y+scizorY2;
			h *= scizorY1;
			return (xo>=x-w/2&&xo<=w/2+x&&yo>=y-h/2&&yo<=h/2+y);
		}
		
		public void startFrame()
		{
			curModal = -1;
		}
		
		public void stopFrame()
		{
			wasPressed = 0;
			wasKeyBack = false;
		}
		
		public void setModal()
		{
			++curModal;
			if (curModal > maxModal)
				maxModal = curModal;		
		}
		
		public boolean doButton(float x, float y, float w, float h, AnimationMgr.Anim anim)
		{
			// The hit box is 20% larger than the drawn one, so with w=0.2 the button reacts from
			// 0.38 to 0.62 around x=0.5.
			boolean isFocus = isOverlap(x, y, w*1.2f,h*1.2f, touchX[0], touchY[0]);
			// Widgets below the top modal level ignore input and may not take the back key.
			if (curModal != maxModal)
			{
				isFocus = false;
				checkBack = false;
			}
			// While held, the button shows the next animation frame, clamped to the last one.
			if (((wasTouched&1)!=0)&&isFocus)
			{
				++animFrame;
				if (anim != null && animFrame>=anim.frames.length)
					animFrame = anim.frames.length-1;
			}
			
			if (anim != null)
				doPicture(x, y, w, h, anim);
			// checkBack, set by the caller before this button, lets it fire on the back key; it is
			// cleared after every button, so it covers only one.
			boolean isBack = wasKeyBack&&checkBack;
			checkBack = false;
			if (((wasPressed&1)!=0)&&isFocus||isBack)
			{
				// Clearing bit 0 keeps later buttons in the same frame from firing on the same
				// press.
				wasPressed &= ~1;
				if(select_snd!=null)
					mEngine.soundSys.play(select_snd);
				// A button firing at the top modal level closes that level for the following
				// frames.
				if (maxModal != -1 && curModal == maxModal)
					--maxModal;
				return true;
			}
			return false;
		}
		
		/**
		 * Returns the new slider value when finger 0 drags inside it, and otherwise returns
		 * sensVal unchanged. The move is consumed, so no other slider takes it.
		 */
		public float doVSlider(float x, float y, float w, float h, AnimationMgr.Anim bk, AnimationMgr.Anim sl, float sensVal)
		{
			if ((wasMoved&1)!=0)
			{
				boolean isFocus = isOverlap(x, y, w,h, moveX[0], moveY[0]);
				if (isFocus)
				{
					float scaledY = scizorY1*y+scizorY2;
					float scaledH = h*scizorY1;
					// The value runs from 0 at the bottom edge to 1 at the top: with y=0.5, h=0.4
					// and no transform, moveY=0.4 gives 0.25, and the knob is drawn at 0.4.
					sensVal = (moveY[0]-scaledY+scaledH/2)/scaledH;
					wasMoved &= ~1;
				}
			}
			int frame = animFrame;
			doPicture(x, y, w, h, bk);
			// doPicture has already reset animFrame, so a shared animation draws the knob with the
			// saved frame plus one.
			if (bk == sl)
				animFrame = frame+1;
			doPicture(x, y-h/2+sensVal*h, w, h/6f, sl);
			return sensVal;
		}
		
		public void setRenderLayer(int l)
		{
			curLayer = l;
		}
		
		public void setAngle(float a)
		{
			curAngle = a;
		}
		
		/**
		 * Unlike doPicture, uses coordinates unscaled by sw, sh or the vertical transform, sets z
		 * and a non-overlay state, and leaves curShader and forceTex2 in place for the next
		 * picture.
		 */
		public void doPicture3d(float x, float y, float z,float w, float h, AnimationMgr.Anim anim)
		{
			// wrapped as in doPicture, so a list the scene has filled is not overrun
			frame.mNumPrimitives = (frame.mNumPrimitives-1)%(prims.length-1)+1;
			DisplayList.Primitive prim = (DisplayList.Primitive) prims[frame.mNumPrimitives++];
			prim.x = x;
			prim.y = y;
			prim.w = w;
			prim.h = h;
			prim.angle = curAngle;
			prim.z = z;
			int fragIndex = anim.frames[animFrame];
			AnimationMgr.Fragment f = mEngine.animMgr.mFragments[fragIndex];
			prim.tex = f.tex;
			prim.tex2 = f.tex2;
			prim.frame = fragIndex;
			prim.state = 0;
			prim.renderLayer = curLayer;
			prim.color = curColor;
			//restore state	
			animFrame = 0;
			curLayer = defaultLayer;
			curColor = -1;
			curAngle = 0f;
		}
		
		public void doPicture(float x, float y,float w, float h, AnimationMgr.Anim anim)
		{
			// wrap the primitive index so it stays within the prims array
			frame.mNumPrimitives = (frame.mNumPrimitives-1)%(prims.length-1)+1;
			DisplayList.Primitive prim = (DisplayList.Primitive) prims[frame.mNumPrimitives];
			prim.x = sw*x;
			prim.y = sh*(scizorY2+scizorY1*y);
			prim.w = sw*w;
			prim.h = sh*h*scizorY1;
			prim.angle = curAngle;
			prim.z = 0f;
			int fragIndex = anim.frames[animFrame];
			AnimationMgr.Fragment f = mEngine.animMgr.mFragments[fragIndex];
			prim.tex = f.tex;
			prim.tex2 = forceTex2 == null?f.tex2:forceTex2;
			prim.frame = fragIndex;
			// The shader index sits above the overlay flag bit.
			prim.state = ((curShader<<1)|DisplayList.Primitive.IS_OVERLAY);
			prim.renderLayer = curLayer;
			prim.color = curColor;
			//restore state	
			animFrame = 0;
			curLayer = defaultLayer;
			curColor = -1;
			curAngle = 0f;
			curShader = 0;
			forceTex2 = null;
			++frame.mNumPrimitives;
		}
		
		private SparseIntArray fontMapping = null;
		public void setFontMapping(SparseIntArray m)
		{
			fontMapping = m;
		}
		/**
		 * Draws characters first..last inclusive from xmin, using the same pen-advance rules as
		 * doText so that measured lines match what is drawn. Spaces only advance the pen by a
		 * quarter of w.
		 */
		private void drawTextLine(AnimationMgr.Anim font, String txt, int first, int last,
								  float xmin, float y, float w, float h)
		{
			float x = xmin;
			int savedColor = curColor;
			int savedLayer = curLayer;
			for (int i = first;i<=last;++i)
			{
				int glyph = txt.charAt(i);
			    boolean isSpace = glyph == 32;
			    float lf = 0.25f;
			    float fx1 = 0f;
			    float fx2 = lf;
			    int letter = 0;
			    if (!isSpace)
			    {
			    	letter = fontMapping.get(glyph, 0);
				    int fragIndex = font.frames[letter];
				    AnimationMgr.Fragment f = mEngine.animMgr.mFragments[fragIndex];
				    // The advance is a fraction of w: a glyph with x1=0.1, u2=0.5 and x2=1 gives
				    // 0.6, and the next glyph first steps back 0.1 of w.
				    lf = (f.x1+f.u2)/f.x2;
					fx1 = f.x1;
					fx2 = f.x2;
			    }
			    if (i != first)
			    	x += -fx1/fx2*w;
			    else
			    	x += (fx2/2-fx1)*w/fx2;
				if (!isSpace)
				{
					animFrame = letter;
					// doPicture resets color and layer, so they are restored for each glyph.
					setColor(savedColor);
					setRenderLayer(savedLayer);
					doPicture(x, y, w, h, font);
				}
				x += lf*w;
			}
		}
		
		/**
		 * Lays text out from startX to textXmax, breaking at word starts when a glyph would cross
		 * textXmax. Each line is aligned by textLayout, and each new line moves down by dh. A font
		 * mapping must be set before each call, since it is cleared at the end together with
		 * layout and width.
		 */
		public void doText(AnimationMgr.Anim font, String txt, float startX, float y, float w, float h, float dh)
		{
			int savedFrame = animFrame;
		    int len = txt.length();
		    boolean prevSpace = true;
		    int first = 0;
		    int last = 0;
		    float xmin = startX;
		    float xmax = textXmax;
		    float x = xmin;
		    int savedColor = curColor;
			int savedLayer = curLayer;
			float xlast = xmin;
			float xlastw = xmin;
			int i = 0;
		    for (;i<len;++i)
		    {
		        int glyph = txt.charAt(i);
		        boolean isSpace = glyph == 32;
		        float lf = 0.25f;
			    float fx1 = 0f;
			    float fx2 = lf;
			    float fu2 = lf;
			    if (!isSpace)
			    {
			    	int letter = fontMapping.get(glyph, 0);
				    int fragIndex = font.frames[letter];
				    AnimationMgr.Fragment f = mEngine.animMgr.mFragments[fragIndex];
				    lf = (f.x1+f.u2)/f.x2;
					fx1 = f.x1;
					fx2 = f.x2;
					fu2 = f.u2;
			    }
			    // last holds the index where the current line starts, and first holds where the
			    // current word starts.
			    if (last != i)
			    	x += -fx1/fx2*w;
			    else
			    	x += (fx2/2-fx1)*w/fx2;
			    
			    float dw = fu2*w/fx2/2;
			    if (!isSpace&&prevSpace)
			    {
			    	first = i;
			    	// The left edge of the current word, used as the line's right edge if the word
			    	// moves to the next line.
			    	xlastw = x-dw-0.25f*w;
			    	if (xlastw<xmin) xlastw = xmin;
			    }
			    
				// The line's first glyph never breaks, so a glyph wider than the box still goes on
				// its own line.
				if ((x+dw > xmax)&&i!=last)
				{
					float dd = xmax-xlast;
					if (!isSpace&&first!=last){
						prevSpace = true;
						// Inside a word that did not start the line, the whole word moves to the
						// next line.
						i = first;
						dd = xmax - xlastw;
					}
					float xstart = xmin;
					if (textLayout == TEXT_CENTER)
				    {
						xstart += dd/2;
					}
				    else if (textLayout == TEXT_RIGHT)
				    {
				    	xstart += dd;
				    }
				    
					setColor(savedColor);
					setRenderLayer(savedLayer);
					animFrame = savedFrame;
					drawTextLine(font, txt, last, i-1, xstart, y, w, h);
					// A line holding only a space does not move the text down.
					if (last!=i-1||txt.charAt(last)!=' ')
						y-=dh;
					last = first = i;
					x = xlastw = xlast = xmin;
					// The loop's increment brings i back, so this character is measured again as
					// the new line's first.
					--i;
				}
				else
				{
					prevSpace = isSpace;
					xlast = x+dw; 
					x += lf*w;
				}
		    }
		    
		    if (last < i)
		    {
		    	float xstart = xmin;
		    	float dd = xmax-xlast;
		    	if (textLayout == TEXT_CENTER)
			    {
					xstart += dd/2;
				}
			    else if (textLayout == TEXT_RIGHT)
			    {
			    	xstart += dd;
			    }
				setColor(savedColor);
				setRenderLayer(savedLayer);
				animFrame = savedFrame;
				drawTextLine(font, txt, last, i-1, xstart, y, w, h);
		    }
		    // Layout and width apply to one call only.
		    textLayout = TEXT_LEFT;
		    textXmax = 1.f;
		    setFontMapping(null);
		}
		public void setFrame(int frame)
		{
			this.animFrame = frame;
		}
		
		int curColor = -1;
		public void setColor(int color)
		{
			curColor = color;
		}
		
		public void onKeyBack()
		{
			wasKeyBack = true;
		}
	}
}
