package com.altaza.illuminator;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
* A class that creates a sound pool and gives other classes access      
* to the sounds                                                         
*/

public class SoundManager implements SoundPool.OnLoadCompleteListener  {  
  private static final int MAX_STREAMS = 6;
  private SoundPool soundPool;
  private int kickSoundID, dashSoundID, dotSoundID;

    private Activity context;
    private float volume;

    /**
     * Volume is read once here, so later changes to the music volume are not picked up.
     */
    public SoundManager(Activity ctx) {
        this.context = ctx;
        // Try to get the current volume, so we know what value to set for Sound volume
        setMusicSettings();
    }

    /** Sets the playback volume to the current share of the maximum music volume */
    private void setMusicSettings() {
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // For example, current 7 of max 15 gives about 0.47 for both channels.
            volume = (float)currentVolume / maxVolume;
    }

    public void initializeMediaPlayer() {
        loadSoundPoolResources();
    }

    /** A static method that plays one-off sound like a click or bell sound */
    public static void playOneOffSound(Context context){
        // Each call builds its own player, which releases itself on completion. It does not need a
        // SoundManager instance.
        if(Tools.isSoundAllowed(context)) {
            MediaPlayer mp = MediaPlayer.create(context, R.raw.kick);
            mp.start();
            mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp != null)
                        mp.release();
                }
            });
        }
    }

  private void loadSoundPoolResources() {  
    // Runs only while no pool exists. After stop() releases the pool, a later call builds and
    // loads it again.
    if (this.soundPool == null) {  
      this.soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
      this.soundPool.setOnLoadCompleteListener(this);

      // load returns the sample IDs that play() takes.
      this.kickSoundID = this.soundPool.load(this.context,
                                              R.raw.kick,
                                              1);

        this.dotSoundID = this.soundPool.load(this.context,
                R.raw.dot,
                2);

        this.dashSoundID = this.soundPool.load(this.context,
                R.raw.dash,
                3);
    }  
  }  

  public void start() {  
    startSoundPoolPlayBack();  
  }  

  public void startSoundPoolPlayBack() {  
    if (this.soundPool != null) {  
      // Resumes every stream paused by autoPause.
      this.soundPool.autoResume();  
    }  
  }  

  public void pause() {  
    pauseSoundPool();  
  }  

  public void pauseSoundPool() {  
    if (this.soundPool != null) {  
      this.soundPool.autoPause();  
    }  
  }  

  public void stop() {  
    releaseSoundPoolResources();  
  }  

  private void releaseSoundPoolResources() {  
    if (this.soundPool != null) {  
      this.soundPool.release();  
      // Cleared so the play methods skip playback and the pool can be rebuilt.
      this.soundPool = null;  
    }  
  }

  /**
   * Silent before initializeMediaPlayer and after stop. The call plays once at normal rate with
   * priority 0.
   */
  public void playSound() {
    if (Tools.isSoundAllowed(context)) {
        if(this.soundPool != null)
        this.soundPool.play(this.kickSoundID,volume,volume,0,0,1);
    }
  }

  public void playDotSound() {
    if (Tools.isSoundAllowed(context)) {
        if(this.soundPool != null)
        this.soundPool.play(this.dotSoundID,volume,volume,0,0,1);
    }
  }

  public void playDashSound() {
    if (Tools.isSoundAllowed(context)) {
        if(this.soundPool != null)
        this.soundPool.play(this.dashSoundID,volume,volume,0,0,1);
    }
  }

  @Override
  public void onLoadComplete(SoundPool soundPool,
                             int sampleID,
                             int status) {
    // A callback method that tells us when a Sound Pool resource
    // has been loaded.  It can be used to ensure that the sound is
    // loaded before it is played.
  }  
}
