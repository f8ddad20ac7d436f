/*
 * Builds the fragment table and the animations, by name and by resource id, that actors draw from.
 * addResource only queues XML resources; loadRes first takes an optional ArtImport of prebuilt
 * atlases and animations, then parses each queued resource, then stopAddResources turns the
 * collected fragment list into mFragments with a default fragment at index 0. Parsed animation
 * frames hold list positions plus one to match that shift. Atlas textures come from raw ETC1
 * resources, with a separate _alpha texture, when the ETC1 CVar is 1 and the resource exists;
 * otherwise they come from ids registered with addTexture.
 */
package ru.cylaren.GameEngine;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.cylaren.Pingvin.App;

public class AnimationMgr {

	protected static final int MAX_NUM_ANIM = 128;

	/**
	 * For parsed animations, frames hold indices into mFragments, which are fragment-list
	 * positions plus one.
	 */
	public static class Anim {
		String name;
		public int[] frames;

		public Anim(String _name, int[] _frames) {
			frames = _frames;
			name = _name;
			Log.d("Anim", "name = " + name + "||frames = " + frames.length);
		}

		public Anim() {
		}
	}
	
	public static class ArtImport {
		public static class Atlas {
			String name;
			Fragment[] frags;
			public Atlas(String _name, Fragment[] _frags) {
				name = _name;
				frags = _frags;
			}
		}
		public Atlas[] atlases;
		public Anim[] anims;

		
	}

	/**
	 * The default constructor leaves all fields zero; in loadRes, a type of 0 selects the atlas
	 * alpha texture and any other type gets none.
	 */
	public static class Fragment {
		int type = 0;
		public float u1, v1, u2, v2;
		public float x1, y1, x2, y2; // rel to orig.
		public Texture tex;
		public Texture tex2;

		public Fragment(int u1_, int v1_, int u2_, int v2_, int x1_, int y1_,
				int x2_, int y2_, int type_) {
			u1 = u1_;
			v1 = v1_;
			u2 = u2_;
			v2 = v2_;

			x1 = x1_;
			y1 = y1_;
			x2 = x2_;
			y2 = y2_;
			type = type_;
		}

		public Fragment() {
		}
	}

	public Fragment[] mFragments;

	ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();

	SparseArray<Anim> mAnimsById = new SparseArray<Anim>();
	HashMap<String, Anim> mAnimsByName = new HashMap<String, Anim>();
	HashMap<String, Integer> mTextures = new HashMap<String, Integer>();

	/**
	 * Restarts the actor at frame 0; an id that was never parsed yields null, and that null is
	 * stored as the actor's animation.
	 */
	public void setAnim(Scene.Actor a, int name) {
		Anim _anim = getAnim(name);
		a.anim = _anim;
		a.frame = 0;
	}
	public void setAnim(Scene.Actor a, Anim _anim) {
		a.anim = _anim;
		a.frame = 0;
	}

	/**
	 * Keyed by the XML resource id that parseResource was given.
	 */
	public Anim getAnim(int name) {
		return mAnimsById.get(name);
	}

	public Anim getAnim(String name) {
		if(App.log) Log.d("getAnim", "animName = " + name);
		return mAnimsByName.get(name);
	}

	/**
	 * Fallback texture ids, looked up by atlas base name when no ETC1 raw resource is used.
	 */
	public void addTexture(String name, int id) {
		mTextures.put(name, id);
	}

	/**
	 * Must be assigned before loadRes, which allocates every atlas texture through it.
	 */
	TextureLibrary mTexLib;
	String packageName;

	AnimationMgr(String packageName_) {
		packageName = packageName_;

	}

	static final String sRawTag = "raw";

	/**
	 * 1 selects raw ETC1 textures with a separate _alpha resource; any other value uses the
	 * addTexture ids.
	 */
	private static CVar etc1Compression = CVar.create("ETC1", 1.0f,
			"etc1 compression (0,1)");

	public ArtImport artToImport;

	void stopAddResources(Resources res) {
		// Index 0 is a default fragment spanning 0..1 in u and v with zero size, so frame value 0
		// (a missing attribute, -1 + 1) lands there; list entry i moves to index i+1.
		mFragments = new Fragment[mFragmentList.size() + 1];
		mFragments[0] = new Fragment();
		mFragments[0].u1 = 0;
		mFragments[0].v1 = 0;
		mFragments[0].u2 = 1;
		mFragments[0].v2 = 1;

		mFragments[0].x1 = 0;
		mFragments[0].y1 = 0;
		mFragments[0].x2 = 0;
		mFragments[0].y2 = 0;

		for (int i = 1; i < mFragments.length; ++i) {
			mFragments[i] = mFragmentList.get(i - 1);
		}

		// Cleared after copying, so fragments from this load are not added again by a later call.
		mFragmentList.clear();
	}

	static class ResToLoad {
		int resId;
		String resStringName;
	}

	ArrayList<ResToLoad> resToLoad = new ArrayList<ResToLoad>();

	/**
	 * Only queues the resource; nothing is parsed until loadRes, and the declared exceptions are
	 * not thrown here.
	 */
	public void addResource(int resId, Resources res, String resStringName)
			throws XmlPullParserException, IOException {

		ResToLoad r = new ResToLoad();
		r.resId = resId;
		r.resStringName = resStringName;
		resToLoad.add(r);
	}

	
	public void loadRes(Resources res) {
		
		// ArtImport fragments are added before any XML fragments, so they take the lowest indices
		// from 1 upward.
		if (artToImport != null) {
			int n = artToImport.atlases.length;
			for (int i = 0; i < n; ++i) {
				ArtImport.Atlas atlas = artToImport.atlases[i];
				Texture tex = null;
				Texture alpha = null;
				Integer resId = null;

				String atlasString = atlas.name;
				if(App.log) Log.d("key","atlas.name = " + atlasString);
				
				if (etc1Compression.ival == 1) {

					resId = res.getIdentifier(atlasString, AnimationMgr.sRawTag,
							packageName);

					if (resId != null && resId != 0) {
						tex = mTexLib.allocateTexture(resId, true);
						alpha = mTexLib.allocateTexture(res.getIdentifier(
								atlasString + "_alpha", AnimationMgr.sRawTag, packageName),
								true);
					}
				}

				// resId is null or 0 when ETC1 is off or no raw resource exists; alpha then stays
				// null for this atlas.
				if (resId == null || resId == 0) {
					Integer p = mTextures.get(atlasString);
					tex = mTexLib.allocateTexture(p);
				}

				int m = atlas.frags.length;
				for (int j = 0; j < m; ++j) {
					Fragment frag = atlas.frags[j];
					frag.tex = tex;
					// Only type-0 fragments get the alpha texture.
					frag.tex2 = frag.type==0?alpha:null;
					mFragmentList.add(frag);
				}

			}
			
			n = artToImport.anims.length;
			for (int i = 0; i < n; ++i) {
				Anim a = artToImport.anims[i];
				mAnimsByName.put(a.name, a);
			}
		}
		
		
		// A resource that fails to parse is logged and skipped; the rest still load and
		// stopAddResources still runs.
		for (int i = 0; i < resToLoad.size(); ++i) {
			ResToLoad r = resToLoad.get(i);
			try {
				parseResource(r.resId, res, r.resStringName);
			} catch (XmlPullParserException e) {

				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		stopAddResources(res);
	}

	/**
	 * Walks one XML resource in either Atlas/Frag/Track form or TextureAtlas/SubTexture form,
	 * reading every attribute by position rather than by name. tex and alpha carry over between
	 * tags, so each fragment takes the most recent atlas.
	 */
	void parseResource(int resId, Resources res, String resStringName)
			throws XmlPullParserException, IOException {

		XmlResourceParser parser = res.getXml(resId);

		Texture tex = null;
		Texture alpha = null;

		Anim animToAdd = null;
		ArrayList<Integer> animFrames = new ArrayList<Integer>();

		boolean isRoot = true;

		// closed however the parse ends, so no parser is left open
		try {
			// next() runs once before getEventType, which moves the parser past START_DOCUMENT.
			parser.next();
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();

					if (name.equals("Frag")) {
						Fragment f = new Fragment();
						f.tex = tex;
						f.tex2 = alpha;
						f.u1 = parser.getAttributeIntValue(0, 0);
						f.v1 = parser.getAttributeIntValue(1, 0);
						f.u2 = parser.getAttributeIntValue(2, 1);
						f.v2 = parser.getAttributeIntValue(3, 1);
						// The first offset pair is stored negated and the second as read; e.g.
						// attributes 4 and 5 of 10 and 20 give x1 = -10, y1 = -20.
						f.x1 = -parser.getAttributeIntValue(4, 0);
						f.y1 = -parser.getAttributeIntValue(5, 0);
						f.x2 = parser.getAttributeIntValue(6, 0);
						f.y2 = parser.getAttributeIntValue(7, 0);

						// Attribute 8 set to true drops the alpha texture for this fragment only.
						boolean noAlpha = parser.getAttributeBooleanValue(8, false);
						if (noAlpha) {
							f.tex2 = null;
						}

						mFragmentList.add(f);
					} else if (name.equals("Track")) {

						Anim a = new Anim();
						String animName = parser.getAttributeValue(0);
						int n = parser.getAttributeCount();
						// Attribute 0 is the name, so a Track with n attributes gives n-1 frames;
						// e.g. name, 3, 4 gives frames {4, 5}.
						a.frames = new int[n - 1];

						for (int i = 1; i < n; ++i) {
							a.frames[i - 1] = parser.getAttributeIntValue(i, -1) + 1;
						}
						mAnimsByName.put(animName, a);
					} else if (name.equals("Atlas")) {
						String location = parser.getAttributeValue(0);

						// The location must contain a dot; e.g. "a.png" becomes "a".
						location = location.substring(0, location.indexOf("."));

						Integer atlasResId = null;

						if (etc1Compression.ival == 1) {
							atlasResId = res.getIdentifier(location, sRawTag,
									packageName);

							if (atlasResId != null & atlasResId != 0) {
								tex = mTexLib.allocateTexture(atlasResId, true);
								alpha = mTexLib.allocateTexture(res.getIdentifier(
										location + "_alpha", sRawTag, packageName),
										true);
							}
						}

						if (atlasResId == null || atlasResId == 0) {
							Integer p = mTextures.get(location);
							tex = mTexLib.allocateTexture(p);
							// On the fallback path alpha is cleared, so fragments of this atlas
							// get no alpha texture.
							alpha = null;
						}

					} else if (name.equals("Root")) {
						// Once Root or TextureAtlas has been seen, unknown tags are skipped;
						// before that, an unknown start tag ends the whole parse.
						isRoot = false;
					} else if (name.equals("Anim")) {
						// An animation already named after the resource is reused and only mapped
						// to this id; otherwise every attribute becomes a frame, with a missing
						// value (-1) giving frame 0.
						animToAdd = mAnimsByName.get(resStringName);
						int n = 0;
						if (animToAdd == null) {
							animToAdd = new Anim();

							mAnimsByName.put(resStringName, animToAdd);
							n = parser.getAttributeCount();
							animToAdd.frames = new int[n];

							for (int i = 0; i < n; ++i) {
								animToAdd.frames[i] = parser.getAttributeIntValue(i,
										-1) + 1;
							}
						}

						mAnimsById.put(resId, animToAdd);
						// Cleared so the block after the loop does not replace these frames with
						// the SubTexture list.
						animToAdd = null;
					} else if (name.equals("SubTexture")) {
						Fragment f = new Fragment();
						f.tex = tex;
						f.tex2 = alpha;

						f.u1 = parser.getAttributeIntValue(1, 0);
						f.v1 = parser.getAttributeIntValue(2, 0);
						f.u2 = parser.getAttributeIntValue(3, 1);
						f.v2 = parser.getAttributeIntValue(4, 1);
						f.x1 = -parser.getAttributeIntValue(5, 0);
						f.y1 = -parser.getAttributeIntValue(6, 0);
						f.x2 = parser.getAttributeIntValue(7, 0);
						f.y2 = parser.getAttributeIntValue(8, 0);

						mFragmentList.add(f);

						// Records the list position; it becomes an mFragments index (plus one)
						// after the loop.
						animFrames.add(mFragmentList.size() - 1);
					} else if (name.equals("TextureAtlas")) {
						isRoot = false;

						// A new Anim collects this atlas's SubTexture fragments; its frames are
						// filled in after the loop.
						animToAdd = new Anim();
						String texName = parser.getAttributeValue(0);

						String location = texName.substring(0, texName.indexOf("."));

						Integer atlasResId = null;
						if (etc1Compression.ival == 1) {
							atlasResId = res.getIdentifier(location, sRawTag,
									packageName);

							if (atlasResId != null & atlasResId != 0) {
								tex = mTexLib.allocateTexture(atlasResId, true);
								int alphaResId = (res.getIdentifier(location + "_alpha",
										sRawTag, packageName));
								// 0 means no _alpha resource exists, so the atlas is used without
								// alpha.
								if (alphaResId != 0)
									alpha = mTexLib.allocateTexture(alphaResId, true);
								else
									alpha = null;
							}
						}

						if (atlasResId == null || atlasResId == 0) {
							Integer p = mTextures.get(location);
							// A missing registered texture is only logged; null is still passed to
							// allocateTexture.
							if (p == null) {
								DebugLog.e("INIT", "No Png!!! " + texName);
							}
							tex = mTexLib.allocateTexture(p);
							alpha = null;
						}

					} else {
						if (isRoot)
							break;
					}
				} else if (eventType == XmlPullParser.END_TAG) {

					String name = parser.getName();
					// The Anim is registered at the closing tag before its frames exist; the block
					// after the loop fills them in on the same object.
					if (name.equals("TextureAtlas")) {
						mAnimsById.put(resId, animToAdd);
						mAnimsByName.put(resStringName, animToAdd);
					}
				}

				eventType = parser.next();
			}
		} finally {
			parser.close();
		}

		// Example: SubTextures at list positions 4, 5 and 6 give frames {5, 6, 7}, matching
		// mFragments after stopAddResources shifts each entry by one.
		if (animToAdd != null) {
			animToAdd.frames = new int[animFrames.size()];

			for (int i = 0; i < animFrames.size(); ++i) {
				animToAdd.frames[i] = animFrames.get(i) + 1;
			}

			animFrames.clear();
		}

	}

}
