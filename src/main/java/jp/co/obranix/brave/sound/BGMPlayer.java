/*
 * Plays background music through one MediaPlayer at a time. setSound releases any current player
 * and creates a new one from a resource, play starts it, pause/restart and onSuspend/onResume
 * toggle it, and stop releases it, so setSound must come again before the next play. The state
 * field (playing, paused, stopped) decides whether pause and restart act. Volume is the product of
 * a track volume and a master volume, each on a 0–100 scale, mapped to MediaPlayer's 0–1 range.
 */
package jp.co.obranix.brave.sound;

import android.media.MediaPlayer;

import jp.co.obranix.framework.Utils;

public class BGMPlayer {
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_STOPPED = 3;
	private static final int VOLUME_MAX = 100;
	private MediaPlayer player_ ;
	private int state ;
	private int volume ;
	private int masterVolume ;
	
	public BGMPlayer() {
		init() ;
	}

	public void dispose() {
		release() ;
	}
	
	private void init() {
		release() ;
		finishPlayer(player_) ;
		player_ = null;
		state = STATE_STOPPED ;
		volume = VOLUME_MAX ;
		masterVolume = VOLUME_MAX ;
	}
	
	private void release() {
		finishPlayer(player_) ;
		player_ = null;
	}
	
	/**
	 * Stops and releases the given player if it is non-null; every caller then nulls player_ so a
	 * released player is never touched again.
	 */
	void finishPlayer(MediaPlayer player) {
		if(player != null) {
			player.stop() ;
			player.release() ;
		}
	}
	/**
	 * Releasing first keeps at most one MediaPlayer alive; the stored volume is reapplied to the
	 * new player, and state stays stopped until play.
	 */
	public void setSound(int resourceID) {
		finishPlayer(player_) ;
		player_ = MediaPlayer.create(Utils.getActivity(), resourceID) ;
		setVol(player_, volume, masterVolume, VOLUME_MAX);
		state = STATE_STOPPED ;
	}
	
	public void setLoop(boolean isLoop) {
		setIsLooping(isLoop) ;
	}
	
	private void setIsLooping(boolean isLoop) {
		if( player_ != null ) {
			player_.setLooping(isLoop);
		}
	}
	public void setVolume(int vol, int masterVol) {
		volume = vol ;
		masterVolume = masterVol ;
		setVol(player_, volume, masterVolume, VOLUME_MAX);
	}

	private static void setVol(MediaPlayer player, int volume, int  masterVolume, int maxVolume) {
		if( player != null){
			// For example, volume 80 and master 50 give 80*50/100/100 = 0.4; the result is clamped
			// to 0–1.
			float vol = (float)volume * masterVolume / VOLUME_MAX / maxVolume ;
			if( vol < 0) vol = 0 ;
			if( vol > 1) vol = 1 ;
			player.setVolume(vol, vol) ;
		}
	}
	
	public int getVol() {
		return volume ;
	}
	
	/**
	 * Uses the master volume passed here rather than the stored one, dividing in integers first:
	 * 80*50/100 = 40, then 40/100 = 0.4.
	 */
	public void play(int masterVolume) {
		if( player_ != null) {
			int pvol = volume * masterVolume / VOLUME_MAX;
			float vol = (float)pvol / VOLUME_MAX;
			if (vol < 0) vol = 0;
			if (vol > 1) vol = 1;
			player_.setVolume(vol, vol);
			player_.start() ;
			state = STATE_PLAYING ;
		}
	}
	/**
	 * Only a playing track can pause; the state changes even when there is no player.
	 */
	public void  pause() {
		if( state == STATE_PLAYING) {
			state = STATE_PAUSED ;
			if( player_ != null) {
				player_.pause() ;
			}
		}
	}
	/**
	 * Resumes only from paused, so a stopped track needs setSound and play instead.
	 */
	public void  restart() {
		if( state == STATE_PAUSED) {
			if( player_ != null) {
				player_.start() ;
				state = STATE_PLAYING ;
			}
		}
	}
	
	public void stop() {
		state = STATE_STOPPED ;
		if( player_ != null) {
			finishPlayer(player_) ;
			player_ = null ;
		}
	}
	
	public int getPlaytime(){
		int time = 0;
		if(player_ != null) {
			time = player_.getCurrentPosition() ;
		}
		return time ;
	}
	
	public int getState() {
		return state ;
	}

	/**
	 * Leaves state at playing, so onResume knows to start the track again; a track paused through
	 * pause() stays paused across suspend and resume.
	 */
	public void onSuspend() {
		if( player_ != null && state == STATE_PLAYING ) {
			player_.pause() ;
		}
	}

	public void onResume() {
		if( player_ != null && state == STATE_PLAYING ) {
			player_.start() ;
		}
	}
}
