/*
 * Plays short effects through a SoundPool and music through MediaPlayer objects, each cached by
 * resource id so repeated loads return the same object. play reads the public isLoop, volume and
 * rate fields once and then resets them, so callers set them just before each play. Looping stream
 * ids are kept in a table of MAX_STREAMS slots so stopAll and pauseAll can reach them, and release
 * frees the pool and every cached player.
 */
package ru.cylaren.GameEngine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseArray;

public class SoundSystem
{
	public static class Sound {
		public int soundId;
	}
	
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_MUSIC = 3;

    /**
     * Limits simultaneous SoundPool streams and sizes the looping stream table.
     */
    private static final int MAX_STREAMS = 4;
    /**
     * Music stream volume as a fraction of its maximum, e.g. 6 of 15 gives 0.4.
     */
    private float streamVolume = 0f;
    private boolean mSoundEnabled = true;    
    private Context mContext;
    private SoundPool mSoundPool;
    private SparseArray<Sound> mSounds;
    private SparseArray<MediaPlayer> mMusics;
    /**
     * A value of -1 marks a free slot.
     */
    private int[] mLoopingStreams;
    private boolean perfHack = false; // set once the silent looping stream has been started
    
    public boolean isLoop = false;     
    public float volume = 1.0f;
    public float rate = 1.0f;

    public SoundSystem(Context context)
    {
        mLoopingStreams = new int[MAX_STREAMS];
        mSounds = new SparseArray<Sound>();
        mMusics = new SparseArray<MediaPlayer>();

        for (int x = 0; x < mLoopingStreams.length; x++)
        {
            mLoopingStreams[x] = -1;
        }

        mContext = context;
        mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        
        // android default volume
        AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    
    public Sound load(int resource)
    {
    	// Loading a resource already loaded returns the cached Sound.
    	Sound result = mSounds.get(resource);
        if (result == null)
        {
            result = new Sound();
            result.soundId = mSoundPool.load(mContext, resource, PRIORITY_NORMAL);
            mSounds.put(resource, result);
        }
        return result;
    }
    
    public synchronized int play(Sound sound)
    {
        int stream = -1;
        
        if (mSoundEnabled)
        {
        	if(!perfHack)
        	{
            // the first play also starts a silent looping stream
            perfHack = true;
            // This volume-0 stream loops forever and holds a table slot until stopAll, which also
            // clears perfHack so the next play starts another.
            addLoopingStream(mSoundPool.play(sound.soundId, 0.f, 0.f, PRIORITY_NORMAL, -1, 1f));
        	}
            // A loop value of -1 repeats forever and 0 plays once.
            stream = mSoundPool.play(sound.soundId, volume, volume, PRIORITY_NORMAL, isLoop ? -1 : 0, rate);
            if (isLoop) {
            	addLoopingStream(stream);
            }                	
        }        
        
        // Reset even when sounds are disabled, so settings never carry over to the next call.
        isLoop = false; // reset state
        volume = 1f;
        rate = 1f;
        
        return stream;
    }
    
    public void stop(int stream)
    {
        mSoundPool.stop(stream);
        removeLoopingStream(stream);
    }
     
    public void pause(int stream){
    	mSoundPool.pause(stream);
    }
    
    public void resume(int stream){
    	mSoundPool.resume(stream);
    }
    
    public void release()
    {
        // memory / resource leak protection
        mSoundPool.release();                
        for (int x = 0; x < mMusics.size(); x++)
        {
        	MediaPlayer mp = mMusics.valueAt(x);
        	if(mp != null)
        		mp.release();
        }
        mMusics.clear();
    }

    public void stopAll()
    {        
    	perfHack = false;
        int count = mLoopingStreams.length;
        for (int x = count - 1; x >= 0; x--)
        {
            if (mLoopingStreams[x] >= 0)
            {
                // stop clears each slot through removeLoopingStream.
                stop(mLoopingStreams[x]);
            }
        }
    }
    
    public void pauseAll(){
    	int count = mLoopingStreams.length;
    	// Only tracked looping streams are paused; one-shot sounds keep playing.
    	for (int x = 0; x<count; x++){
        	if (mLoopingStreams[x] >= 0){
        		pause(mLoopingStreams[x]);
        	}
    	}
    }
    
    public synchronized void setSoundsEnabled(boolean soundEnabled)
    {
        mSoundEnabled = soundEnabled;
        if (mSoundEnabled==false)
        {
            stopAll();
        }
    }
    
    public boolean getSoundsEnabled(){
        return mSoundEnabled;
    }
    
    private void addLoopingStream(int stream)
    {

        // The stream takes the first free slot; with none free it is not tracked.
        for (int x = 0; x < mLoopingStreams.length; x++)
        {
            if (mLoopingStreams[x] < 0)
            {
                mLoopingStreams[x] = stream;
                break;
            }
        }
    }

    private void removeLoopingStream(int stream)
    {
        // loop over and figure out if the stream being stopped
        // used a looping stream. If so, remove from the list
        for (int x = 0; x < mLoopingStreams.length; x++)
        {
            if (mLoopingStreams[x] == stream)
            {
                mLoopingStreams[x] = -1;
                break;
            }
        }
    }
    
    public MediaPlayer loadMusic(int resource)
    {
    	MediaPlayer result = mMusics.get(resource);
        if (result == null)
        {
        	// MediaPlayer.create returns null on failure; a cached null is retried on the next
        	// call because get then returns null.
        	result = MediaPlayer.create(mContext, resource);
            mMusics.put(resource, result);
        }
        return result;
    }
    
    public void playMusic(MediaPlayer mp)
    {
        // Looping is set on every call, but start runs only when not already playing, so repeated
        // calls do not restart the track.
        mp.setLooping(true);
        if(mp.isPlaying() == false){
            mp.start();
        }
    }
    
    public void stopAllMusic()
    {           
        for (int x = 0; x < mMusics.size(); x++)
        {
        	MediaPlayer mp = mMusics.valueAt(x);
        	// paused and rewound rather than stopped, so playMusic can start the cached player again
        	if(mp != null && mp.isPlaying())
        	{
        		mp.pause();
        		mp.seekTo(0);
        	}
        }
    }
}
