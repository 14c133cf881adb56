/*
 * Plays short sound effects through one SoundPool that init loads from parallel arrays of resource
 * IDs and expected play times in milliseconds. Each playSE takes a free slot among 20 channel
 * records holding stream ID, pool sample ID, start time, loop flag and volume, and returns the
 * slot index as the handle for pause, resume, stop and volume calls. A Handler-driven run loop,
 * started by beginRegularProc or onResume, frees slots whose play time has passed, or replays
 * looping ones when isManualLoop_ is set. An effect plays only after onLoadComplete marks its
 * sample loaded.
 */
package jp.co.obranix.brave.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;

public class SEPlayer implements Runnable, SoundPool.OnLoadCompleteListener {
	/**
	 * When true, looping effects play once and run replays them after their play time, instead of
	 * SoundPool looping them itself.
	 */
	boolean isManualLoop_;

	private static final int MAX_MULTIPLE = 20;
	private static final int VOLUME_MAX = 100 ;
	
	/**
	 * Milliseconds between run passes: 667 below API 18, 100 from JELLY_BEAN_MR2 (API 18) on.
	 */
	private static final int REG_PROC_INTERVAL_BEFORE_API_17 = 667;
	private static final int REG_PROC_INTERVAL_AFTER_API_18 = 100;
	private SoundPool pool_;
	private int[] resourceID_;
	private int[] soundID_;
	private boolean[] isLoadComplete_;
	private int[] playTime_;
	private Handler regularProcHandler_ ;
	private int regularProcInterval_;
	private int maxStreams_ ;
	private boolean isLoad_ ;
	private MultipleChannel[] channel_ ;
	private int masterVolume_ ;
	
	/**
	 * The Handler binds to the constructing thread's looper, so run executes on that thread.
	 */
	SEPlayer(){
		regularProcHandler_ = new Handler();
		dispose();
	}
	
	/**
	 * isLoad_ makes later calls no-ops until dispose; playTime must be at least as long as
	 * resourceId, and its length also sets the pool's maximum simultaneous streams.
	 */
	public void init(Context context, int[] resourceId, int[] playTime) {
		if( !isLoad_ ) {
			dispose();
			isManualLoop_ = false ;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				regularProcInterval_ = REG_PROC_INTERVAL_AFTER_API_18;
			} else {
				regularProcInterval_ = REG_PROC_INTERVAL_BEFORE_API_17;
			}

			maxStreams_ = resourceId.length ;

			resourceID_ = new int[maxStreams_];
			soundID_ = new int[maxStreams_];
			playTime_ = new int[maxStreams_];
			isLoadComplete_ = new boolean[maxStreams_] ;
			channel_ = new MultipleChannel[MAX_MULTIPLE] ;
			
			masterVolume_ = VOLUME_MAX ;
			
			// Loads are asynchronous, so the listener is set before any load to catch each
			// completion.
			pool_ = new SoundPool(maxStreams_, AudioManager.STREAM_MUSIC, 0);
			pool_.setOnLoadCompleteListener(this);
			for( int i = 0 ; i < maxStreams_ ; i++ ) {
				resourceID_[i] = resourceId[i] ;
				soundID_[i] = pool_.load(context, resourceID_[i], 1) ;
				playTime_[i] = playTime[i] ;
			}
			
			for( int i = 0 ; i < MAX_MULTIPLE ; i++ ) {
				channel_[i] = new MultipleChannel();
			}
			
			isLoad_ = true ;
		}
	}
	
	/**
	 * Afterwards isPrepared is false, so play, pause, resume, stop and run skip all work.
	 */
	public void dispose() {
		if(pool_ != null) {
			pool_.release() ;
		}
		pool_ = null;
		resourceID_ = null ;
		soundID_ = null ;
		playTime_ = null ;
		if( channel_ != null) {
			for( int i = 0 ; i < MAX_MULTIPLE ; i++ ) {
				channel_[i] = null ;
			}
		}
		channel_ = null ;
		maxStreams_ = 0 ;
		isLoad_ = false ;
	}
	
	public void unload(int soundID) {
		pool_.unload(soundID) ;
	}
	
	public final void setIsLoopingSE(int soundID, int actID, boolean isLooping) {
		channel_[actID].isLooping_ = isLooping ;
	}
							
	/**
	 * The volume is kept on the channel for manual-loop replays; the 0–100 range check happens in
	 * SoundManager.
	 */
	public void setVolume(int actID, int volume, int masterVolume) {
		float vol ;
		masterVolume_ = masterVolume ;
		channel_[actID].volume_ = volume;
		vol = (float)volume * masterVolume / VOLUME_MAX / VOLUME_MAX;
		pool_.setVolume(channel_[actID].streamID_, vol, vol) ;
	}
	
	/**
	 * soundID is a 0-based table index. Returns the slot, or -1 when not prepared, out of range,
	 * not yet loaded, or all 20 slots busy. Loop count -1 makes SoundPool repeat until stopped.
	 */
	public final int playSE(int soundID, int volume, int masterVolume, boolean isLoop) { 
		if( isPrepared() && isValidSoundId(soundID) && isLoadComplete_[soundID] ) {
			int actID = getVacancyMultipleIdx(); 
			if( actID >= 0 ) {
				setIsLoopingSE(soundID, actID, isLoop);
				float fVolume;
				int iVolume = volume * masterVolume / VOLUME_MAX;
				fVolume = ((float)iVolume / VOLUME_MAX);
				if(fVolume < 0) fVolume = 0 ;
				if(fVolume > 1) fVolume = 1 ;
				if(isManualLoop_) {
					masterVolume_ = masterVolume ;
					channel_[actID].streamID_ = pool_.play(soundID_[soundID], fVolume, fVolume, 1, 0, 1) ;
				} else {
					channel_[actID].streamID_ = pool_.play(soundID_[soundID], fVolume, fVolume, 1, (isLoop ? -1 : 0), 1) ;
				}
				channel_[actID].soundID_ = soundID_[soundID] ;
				channel_[actID].playBeginTime_ = System.currentTimeMillis();
				channel_[actID].isLooping_ = isLoop ;
				return actID ;
			}
		}
		return -1 ;
	}
	
	public final void pauseSE(int soundID, int actID) {
		if( isPrepared() && isValidSoundId(soundID) && isLoadComplete_[soundID] && isValidMultipleIdx(actID)) {
			// Acts only if the slot still holds this sample, so a stale handle whose slot was
			// reused for another effect is left alone.
			if( soundID_[soundID] == channel_[actID].soundID_ ){
				pool_.pause(channel_[actID].streamID_) ;
			}
		}
	}
	
	public final void resumeSE(int soundID, int actID) {
		if( isPrepared() && isValidSoundId(soundID) && isLoadComplete_[soundID] && isValidMultipleIdx(actID)) {
			if( soundID_[soundID] == channel_[actID].soundID_ ){
				pool_.resume(channel_[actID].streamID_) ;
			}
		}
	}
	
	public final void stopSE(int soundID, int actID) {
		if( isPrepared() && isValidSoundId(soundID) && isLoadComplete_[soundID] && isValidMultipleIdx(actID)) {
			if( soundID_[soundID] == channel_[actID].soundID_ ){
				pool_.stop(channel_[actID].streamID_) ;
				// A zero stream ID marks the slot free for getVacancyMultipleIdx.
				channel_[actID].streamID_ = 0;
			}
		}
	}
	
	public final void stopAllSe() {
		if(isPrepared()) {
			for( int i = 0 ; i < MAX_MULTIPLE ; i++ ) {
				if( channel_[i].streamID_ != 0 ) {
					pool_.stop(channel_[i].streamID_) ;
					channel_[i].streamID_ = 0;
				}
			}
		}
	}
	
	public void onSuspend() {
		if( pool_ != null ) {
			pool_.autoPause() ;
		}
		stopRegularProc() ;
	}
	
	public void onResume() {
		if( pool_ != null ) {
			pool_.autoResume() ;
		}
		beginRegularProc();
	}
	
	private boolean isValidMultipleIdx(int actID) {
		boolean ret = false ;
		if( actID >= 0 && actID < MAX_MULTIPLE) {
			ret = true ;
		}
		return ret ;
	}
	
	/**
	 * Returns the first slot whose stream ID is not positive; since SoundPool.play returns 0 on
	 * failure, a failed play leaves its slot free.
	 */
	private int getVacancyMultipleIdx() {
		for( int i = 0 ; i < MAX_MULTIPLE ; i++ ) {
			if(channel_[i].streamID_ > 0) {
				continue;
			}
			return i;
		}
		return -1 ;
	}
	
	private class MultipleChannel {
		public int soundID_ ;
		public int streamID_ ;
		public long playBeginTime_ ; 
		public boolean isLooping_ ;
		public int volume_ ;
		public MultipleChannel() {
			soundID_ = 0;
			streamID_ = 0;
			playBeginTime_ = 0;
			isLooping_ = false ;
			volume_ = VOLUME_MAX;	
		}
	}
	
	public void beginRegularProc() {
		regularProcHandler_.postDelayed(this, regularProcInterval_);	
	}

	public void stopRegularProc() {
		regularProcHandler_.removeCallbacks(this) ;	
	}
	
	/**
	 * Each pass treats the stored pool sample ID minus one as the table index. Once elapsed time
	 * reaches playTime, e.g. 700 ms after start for a 700 ms effect, the slot is replayed in
	 * manual loop mode or freed. Slots looped by SoundPool are never freed here, only by stopSE or
	 * stopAllSe. The pass always reposts itself until stopRegularProc.
	 */
	@Override
	public void run() {
		if( isPrepared() ) {
			long now;
			now = System.currentTimeMillis();
			for( int i = 0 ; i < MAX_MULTIPLE ; i++ ) {
				if( channel_[i].streamID_ != 0 ) {
					int soundID = channel_[i].soundID_ -1 ;
					if( !isValidSoundId(soundID) ) {
						stopSE(soundID, i) ;
						channel_[i].streamID_ = 0 ;
						channel_[i].playBeginTime_ = 0L ;
						continue ;
					}
					boolean looping = channel_[i].isLooping_ ;
					int playTime = playTime_[soundID] ;
					long beginTime = channel_[i].playBeginTime_ ;
					int volume = channel_[i].volume_ ;
					
					if( (isManualLoop_ || !looping) && (playTime <= (now - beginTime)) ) {
						if(isManualLoop_ && looping) {
							float fVolume ;
							int iVolume = masterVolume_ * volume / VOLUME_MAX;
							fVolume = ((float)iVolume / VOLUME_MAX);
							if(fVolume < 0) fVolume = 0 ;
							if(fVolume > 1) fVolume = 1 ;
							
							channel_[i].streamID_ = pool_.play(soundID_[soundID], fVolume, fVolume, 1, 0, 1) ;
							channel_[i].soundID_ = soundID_[soundID] ;
							channel_[i].playBeginTime_ = System.currentTimeMillis();
							channel_[i].isLooping_ = looping ;
						} else {
							stopSE(soundID, i) ;
							channel_[i].streamID_ = 0 ;
							channel_[i].playBeginTime_ = 0L ;
						}
					}
				}
			}
		}
		regularProcHandler_.postDelayed(this, regularProcInterval_);	
	}
	
	/**
	 * Requires the pool, every array and all 20 channel objects.
	 */
	private boolean isPrepared() {
		if( pool_ != null && resourceID_ != null){
			if(soundID_ != null && playTime_ != null && isLoadComplete_ != null && channel_!= null ) {
				for( int i = 0 ; i < MAX_MULTIPLE ; i++ ) {
					if(channel_[i] == null) return false ;
				}
				return true ;
			}
		}
		return false ;
	}
	
	private boolean isValidSoundId(int soundID) {
		if( soundID  < 0 || soundID_.length <= soundID ) {
			return false ;
		}
		return true ;
	}

	/**
	 * Status 0 means success; marks the table entry whose sample ID matches as playable.
	 */
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		if( soundPool == pool_) {
			if( soundID_ != null && isLoadComplete_ != null && status == 0 ) {
				for( int i = 0 ; i < maxStreams_ ; i++ ) {
					if( soundID_[i] == sampleId) {
						isLoadComplete_[i] = true ;
						break ;
					}
				}
			}
		}
	}
}
