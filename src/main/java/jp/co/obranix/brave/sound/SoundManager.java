/*
 * Static front end for both players. Fixed tables map 1-based numbers to 36 effect and 19 music
 * resources, plus each effect's length in milliseconds, which SEPlayer uses to free finished
 * slots. Calls convert numbers to 0-based indices, reject volumes outside 0–100, and forward
 * suspend, resume and release to both players. SetupSoundResource must run before any effect can
 * play.
 */
package jp.co.obranix.brave.sound;

import jp.co.obranix.framework.Utils;

import tw.com.runup.brave.ob.R;

public class SoundManager {

	private static int sndAmt = 0;
	
	/**
	 * Upper bound for playLastBgm; while it is 0, before initialize, playLastBgm does nothing.
	 */
	private static int sndBgmAmt = 0;
	private static int sndSeAmt = 0;

	private static final int[] seTable_ = new int[]{
		R.raw.se_1,
		R.raw.se_2,
		R.raw.se_3,
		R.raw.se_4,
		R.raw.se_5,
		R.raw.se_6,
		R.raw.se_7,
		R.raw.se_8,
		R.raw.se_9,
		R.raw.se_10,
		R.raw.se_11,
		R.raw.se_12,
		R.raw.se_13,
		R.raw.se_14,
		R.raw.se_15,
		R.raw.se_16,
		R.raw.se_17,
		R.raw.se_18,
		R.raw.se_19,
		R.raw.se_20,
		R.raw.se_21,
		R.raw.se_22,
		R.raw.se_23,
		R.raw.se_24,
		R.raw.se_25,
		R.raw.se_26,
		R.raw.se_27,
		R.raw.se_28,
		R.raw.se_29,
		R.raw.se_30,
		R.raw.se_31,
		R.raw.se_32,
		R.raw.se_33,
		R.raw.se_34,
		R.raw.se_35,
		R.raw.se_36,
	} ;
	
	private static final int[] bgmTable_ = new int[]{
		R.raw.bgm_1,
		R.raw.bgm_2,
		R.raw.bgm_3,
		R.raw.bgm_4,
		R.raw.bgm_5,
		R.raw.bgm_6,
		R.raw.bgm_7,
		R.raw.bgm_8,
		R.raw.bgm_9,
		R.raw.bgm_10,
		R.raw.bgm_11,
		R.raw.bgm_12,
		R.raw.bgm_13,
		R.raw.bgm_14,
		R.raw.bgm_15,
		R.raw.bgm_16,
		R.raw.bgm_17,
		R.raw.bgm_18,
		R.raw.bgm_19,
	};
	
	/**
	 * Lengths in milliseconds, in the same order as seTable_.
	 */
	private static final int[] SE_PLAY_TIME_TABLE = new int[] {
		700 ,
		700 ,
		700 ,
		600 ,
		700 ,
		750 ,
		700 ,
		450 ,
		1300 ,
		1200 ,
		1300 ,
		1450 ,
		2100 ,
		900 ,
		1700 ,
		1400 ,
		2300 ,
		1350 ,
		2200 ,
		1100 ,
		1450 ,
		1750 ,
		2100 ,
		1350 ,
		1150 ,
		1150 ,
		1050 ,
		2150 ,
		2300 ,
		1300 ,
		1500 ,
		3050 ,
		1350 ,
		2300 ,
			1050 ,
			1450,
	} ;
	
	private static BGMPlayer bgmPlayer = new BGMPlayer();
	private static SEPlayer  sePlayer = new SEPlayer() ;

	/**
	 * Holds 0 when nothing is playing; stopBgm resets it, so playLastBgm after a stop plays
	 * nothing.
	 */
	private static int lastPlayBgmId = 0 ;
	
	/**
	 * snd_no is 1-based (1 selects bgm_1); 0 or values above 19 throw
	 * ArrayIndexOutOfBoundsException. Each call builds a new looping player.
	 */
	public static void playBgm(int snd_no, int masterVolume) {
		bgmPlayer.setSound(bgmTable_[snd_no - 1]);
		bgmPlayer.setLoop(true);
		bgmPlayer.play(masterVolume);
		lastPlayBgmId = snd_no;
	}
	
	public static void playLastBgm(int masterVolume) {
		if (lastPlayBgmId > 0 && lastPlayBgmId <= sndBgmAmt) {
			playBgm(lastPlayBgmId, masterVolume);
		}
	}
	
	/**
	 * Returns the slot handle or -1; stopSe needs the same snd_no together with that handle.
	 */
	public static int playSe(int snd_no, boolean isLoop,  int volume, int masterVolume) {
		return sePlayer.playSE(snd_no - 1, volume, masterVolume, isLoop) ;
	}
	
	
	public static void stopBgm() {
		bgmPlayer.stop() ;
		lastPlayBgmId = 0;
	}
	
	public static void stopSe(int snd_no, int actID) {
		sePlayer.stopSE(snd_no - 1, actID) ;
	}

	/**
	 * Out-of-range values are ignored without any error.
	 */
	public static void setBgmVolume(int snd_vol, int master_vol){
		if((snd_vol < 0 || 100 < snd_vol) || (master_vol < 0 || 100 < master_vol)){
			return;
		}
		bgmPlayer.setVolume(snd_vol, master_vol);
	}
	
	public static void setSeVolume(int actID, int snd_vol, int master_vol){
		if((snd_vol < 0 || 100 < snd_vol) || (master_vol < 0 || 100 < master_vol)){
			return;
		}
		sePlayer.setVolume(actID, snd_vol, master_vol);
	}
	
	public static void setSeLoop(int snd_no, int actID, boolean isLoop){
		sePlayer.setIsLoopingSE(snd_no - 1, actID, isLoop);
	}

	/**
	 * Loads every effect, then requests garbage collection; the return is always 0.
	 */
	public static int SetupSoundResource(){
		sePlayer.init(Utils.getActivity(), seTable_, SE_PLAY_TIME_TABLE);
		
		System.gc();
		return 0;
	}

	public static void initialize(int amtBgm, int amtSe) {
		sndBgmAmt = amtBgm;
		sndSeAmt = amtSe;
		sndAmt = sndBgmAmt + sndSeAmt;
	}

	/**
	 * BGM is stopped and released and the sound pool freed; effects need SetupSoundResource again
	 * afterwards.
	 */
	public static void releaseSoundSource(){
		bgmPlayer.stop();
		bgmPlayer.dispose();
		sePlayer.dispose() ;
	}

	public static void onSuspend(){
		bgmPlayer.onSuspend();
		sePlayer.onSuspend() ;
	}

	public static void onResume(){
		bgmPlayer.onResume();
		sePlayer.onResume() ;
	}
}
