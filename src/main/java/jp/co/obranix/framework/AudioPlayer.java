package jp.co.obranix.framework;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AudioPlayer {

	/**
	 * Slot ids are indexes into the tables, so valid ids run from 0 to MAX_BGM_NUM - 1 and from 0
	 * to MAX_SE_NUM - 1.
	 */
	static final private int MAX_BGM_NUM = 256;
	static final private int MAX_SE_NUM = 256;
	/**
	 * Passed to the SoundPool as the number of effect streams it can play at once.
	 */
	static final private int MAX_SE_POOL_NUM = 16;
	
	/**
	 * loopNums is the number of repeats still owed: 0 means stop at the end, a positive count is
	 * decremented on each repeat, and a negative value never reaches 0, so it repeats forever.
	 * media is null whenever nothing is playing.
	 */
	private static class BGM {
		MediaPlayer media;
		int loopNums;
		float loopBeginSec;
		float vol;
		String url;
	}
	/**
	 * A null entry marks a free slot.
	 */
	static private BGM bgms_[];
	
	/**
	 * soundId 0 means the sound is not in the pool, and streamId 0 means no stream is recorded.
	 * isLoaded is volatile because the pool callback sets it while other threads spin-read it.
	 */
	private static class SE {
		int soundId;
		int loopNums;
		int streamId;
		float vol;
		String url;
		volatile boolean isLoaded;
	}
	static private SE ses_[];
	
	static private SoundPool soundPool_;
	/**
	 * Counts load calls made into the current pool since it was created; each loadSoundFrom*
	 * method increments it, and prepareLoadSE rebuilds the pool once it reaches MAX_SE_NUM.
	 */
	static private int soundPoolLoadCnt_;
	
	static private final String FileScheme = "file://";
	static private final String ResScheme = "resource://";
	static private final String AssetScheme = "asset://";
	
	static {
		bgms_ = new BGM[MAX_BGM_NUM];
		ses_ = new SE[MAX_SE_NUM];
		soundPoolLoadCnt_ = 0;
	}
	
	//--------------------------------------------------------------------------------------- 
	// 	継承メソッド
	//--------------------------------------------------------------------------------------- 
	static public void onLoad() {
		// Only the SE half does work here; BGM players are created lazily in playBGM.
		onLoadBGM();
		onLoadSE();
	}
	
	static public void onUnload() {
		onUnloadBGM();
		onUnloadSE();
	}
	
	static public void onResume() {
		// Nothing resumes effects, because onSuspend stopped their streams rather than pausing
		// them.
		onResumeBGM();
		onResumeSE();
	}
	
	static public void onSuspend() {
		onSuspendBGM();
		onSuspendSE();
	}
	
	//--------------------------------------------------------------------------------------- 
	// 	BGM再生
	//--------------------------------------------------------------------------------------- 
	private static int getNewBGMId() {
		// Returns the lowest free slot, or -1 when all MAX_BGM_NUM slots are taken.
		int n = -1;
		for (int i = 0; i < MAX_BGM_NUM; i++) {
			if (bgms_[i] == null) { 
				n = i;
				break;
			}
		}
		return n;	
	}
	
	/**
	 * Maps a player from the completion callback back to its slot by identity; returns -1 once
	 * stopBGM has detached it.
	 */
	static int findBGM(MediaPlayer mp) {
		int n = -1;
		for (int i = 0; i < MAX_BGM_NUM; i++) {
			if (bgms_[i] != null && bgms_[i].media == mp) {
				n = i;
				break;
			}
		}
		return n;	
	}
	
	static public int loadBGM(byte data[]) {
		synchronized (AudioPlayer.class) {
			int n = getNewBGMId();
			if (n < 0) {
				return -1;
			}
			if (!saveBGMCache(n, data)) {
				return -1;
			}
			BGM bgm = new BGM();
			bgm.vol = 1.f;
			bgm.url = getBGMCacheUrl(n);
			bgms_[n] = bgm;
			return n;
		}
	}
	
	/**
	 * Only checks that the source exists; no player is created until playBGM.
	 */
	static public int loadBGM(String url) {
		synchronized (AudioPlayer.class) {
			int n = getNewBGMId();
			if (n < 0) {
				return -1;
			}
			if (!isExistData(url)) {
				return -1;
			}
			BGM bgm = new BGM();
			bgm.vol = 1.f;
			bgm.url = url;
			bgms_[n] = bgm;
			return n;
		}
	}
	
	static public void unloadBGM(int bgmId) {
		synchronized (AudioPlayer.class) {
			if (bgmId < 0 || MAX_BGM_NUM <= bgmId || bgms_[bgmId] == null) {
				return;
			}
			// Deletes lmr_snd/<id>.bgm however the slot was loaded; removeFile ignores a missing
			// file.
			stopBGM(bgmId);
			removeBGMCache(bgmId);
			bgms_[bgmId] = null;
		}
	}
	
	/**
	 * Each call builds a fresh player after releasing the old one. With loopNum 2 and loopBeginSec
	 * 1.5, the first end seeks to 1500 ms and the count drops to 1, the second end repeats and
	 * drops it to 0, and the third end stops: three passes in total.
	 */
	static public void playBGM(int bgmId, int loopNum, float loopBeginSec) {
		if (bgmId < 0 || MAX_BGM_NUM <= bgmId || bgms_[bgmId] == null) {
			return;
		}
		
		BGM bgm = bgms_[bgmId];
		stopBGM(bgmId);
		
		// If the player cannot be created, the call returns quietly and the slot stays stopped.
		MediaPlayer media = loadMediaPlayer(bgm.url); 
		if (media != null) {
			bgm.loopNums = loopNum;
			bgm.loopBeginSec = loopBeginSec;
			media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Holding the lock keeps unloadBGM from clearing the slot while a repeat is
					// started.
					synchronized (AudioPlayer.class) {
						int bgmId = findBGM(mp);
						if (bgmId >= 0) {
							BGM bgm = bgms_[bgmId];
							if (bgm.loopNums != 0) {
								// Seconds become whole milliseconds, so 1.5 gives 1500.
								bgm.media.seekTo((int)(bgm.loopBeginSec * 1000.f));
								bgm.media.start();
								if (bgm.loopNums > 0) {
									bgm.loopNums--;
								}
							} else {
								// Releasing the player on the final end is what makes isPlayingBGM
								// turn false.
								stopBGM(bgmId);
							}
						}
					}
				}	
			});
			
			// Assigned before start so findBGM can match this player when its completion arrives.
			bgm.media = media;
			
			media.seekTo(0);
			// Uses the stored volume, so a setBGMVolume call made before play takes effect.
			media.setVolume(bgm.vol, bgm.vol);
			media.start();
		}
	}
	
	static public void stopBGM(int bgmId) {
		if (bgmId < 0 || MAX_BGM_NUM <= bgmId || bgms_[bgmId] == null) {
			return;
		}
		BGM bgm = bgms_[bgmId];
		if (bgm.media != null) {
			bgm.media.stop();
			// The listener is cleared before release so no completion arrives for a released
			// player.
			bgm.media.setOnCompletionListener(null);
			bgm.media.release();
			bgm.media = null;
		}
	}
	
	static public boolean isPlayingBGM(int bgmId) {
		boolean isPlaying = false;
		if (bgmId < 0 || MAX_BGM_NUM <= bgmId || bgms_[bgmId] == null) {
			return isPlaying;
		}
		BGM bgm = bgms_[bgmId];
		// True while a player is held, including while it is paused by onSuspend.
		if (bgm.media != null) {
			isPlaying = true;
		}
		return isPlaying;
	}
	
	static public void setBGMVolume(int bgmId, float volume) {
		if (bgmId < 0 || MAX_BGM_NUM <= bgmId || bgms_[bgmId] == null) {
			return;
		}
		BGM bgm = bgms_[bgmId];
		// Stored even when nothing is playing, for the next playBGM.
		bgm.vol = volume;
		if (bgm.media != null) {
			bgm.media.setVolume(bgm.vol, bgm.vol);
		}
	}

	static public float getBGMVolume(int bgmId) {
		if (bgmId < 0 || MAX_BGM_NUM <= bgmId || bgms_[bgmId] == null) {
			return 0;
		}
		BGM bgm = bgms_[bgmId];
		return bgm.vol;
	}

	static private String getBGMChacheLocation(int bgmId) {
		return "lmr_snd/" + bgmId + ".bgm";
	}
	
	static private String getBGMCacheUrl(int bgmId) {
		return FileScheme + getBGMChacheLocation(bgmId);
	}
	
	static private boolean saveBGMCache(int bgmId, byte data[]) {
		return writeFile(getBGMChacheLocation(bgmId), data);
	}
	
	static private void removeBGMCache(int bgmId) {
		removeFile(getBGMChacheLocation(bgmId));
	}
	
	static private void onLoadBGM() {}
	
	static private void onUnloadBGM() {
		for (int i = 0; i < MAX_BGM_NUM; i++) {
			// Empty slots return at once inside unloadBGM.
			unloadBGM(i);
		}
	}

	static private void onResumeBGM() {
		for (int i = 0; i < MAX_BGM_NUM; i++) {
			BGM bgm = bgms_[i];
			if (bgm != null) {
				if (bgm.media != null) {
					// Only paused players restart; slots whose playback already ended have no
					// player and stay silent.
					bgm.media.start();
				}
			}
		}
	}
	
	static private void onSuspendBGM() {
		for (int i = 0; i < MAX_BGM_NUM; i++) {
			BGM bgm = bgms_[i];
			if (bgm != null) {
				if (bgm.media != null) {
					bgm.media.pause();
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------------------- 
	// 	SE再生
	//--------------------------------------------------------------------------------------- 
	
	private static int getNewSEId() {
		int n = -1;
		for (int i = 0; i < MAX_SE_NUM; i++) {
			if (ses_[i] == null) { 
				n = i;
				break;
			}
		}
		return n;	
	}
	
	/**
	 * Maps a soundId from the load callback back to its slot. loadSE holds the class lock until it
	 * has set se.soundId, and the callback needs that lock, so the callback always finds the id in
	 * place.
	 */
	static int findSE(int soundId) {
		int n = -1;
		for (int i = 0; i < MAX_SE_NUM; i++) {
			if (ses_[i] != null && ses_[i].soundId == soundId) {
				n = i;
				break;
			}
		}
		return n;	
	}
	
	static public int loadSE(byte data[]) {
		synchronized (AudioPlayer.class) {
			int n = getNewSEId();
			if (n < 0) {
				return -1;
			}
			// May rebuild the pool, so it runs before the new sound is loaded into it.
			prepareLoadSE();
			if (!saveSECache(n, data)) {
				return -1;
			}
			SE se = new SE();
			se.vol = 1.f;
			se.url = getSECacheUrl(n);
			// The entry is stored before loading so a failure can be undone with unloadSE, which
			// also deletes the cache file.
			ses_[n] = se;
			
			int soundId = loadSoundPlayer(se.url);
			// The loaders return 0 on any failure.
			if (soundId <= 0) {
				// unloadSE runs under the class lock here, so its waitForUsable returns at once.
				unloadSE(n);
				return -1;
			}
			se.soundId = soundId;
			return n;
		}
	}
	
	static public int loadSE(String url) {
		synchronized (AudioPlayer.class) {
			int n = getNewSEId();
			if (n < 0) {
				return -1;
			}
			prepareLoadSE();
			// If the source is missing, the call fails after any pool rebuild that prepareLoadSE
			// did.
			if (!isExistData(url)) {
				return -1;
			}
			SE se = new SE();
			se.vol = 1.f;
			se.url = url;
			ses_[n] = se;
			
			int soundId = loadSoundPlayer(se.url);
			if (soundId <= 0) {
				unloadSE(n);
				return -1;
			}
			se.soundId = soundId;
			return n;
		}
	}
	
	static public void unloadSE(int seId) {
		synchronized (AudioPlayer.class) {
			if (seId < 0 || MAX_SE_NUM <= seId || ses_[seId] == null) {
				return;
			}
			SE se = ses_[seId];
			// Returns at once because this block holds the class lock.
			waitForUsable(seId);
			stopSE(seId);
			if (se.soundId != 0) {
				soundPool_.stop(se.streamId);
				soundPool_.unload(se.soundId);
				se.soundId = 0;
			}
			removeSECache(seId);
			ses_[seId] = null;
		}
	}
	
	static public void playSE(int seId, int loopNum) {
		if (seId < 0 || MAX_SE_NUM <= seId || ses_[seId] == null) {
			return;
		}
		SE se = ses_[seId];
		// Blocks for up to 10 s until the pool reports the sound loaded.
		waitForUsable(seId);
		se.loopNums = loopNum;
		// SoundPool treats loop 0 as one pass and -1 as endless. Only the newest stream id is
		// kept, so stopSE stops only the latest play.
		se.streamId = soundPool_.play(se.soundId, se.vol, se.vol, 0, se.loopNums, 1.f);
	}
	
	static public void stopSE(int seId) {
		if (seId < 0 || MAX_SE_NUM <= seId || ses_[seId] == null) {
			return;
		}
		SE se = ses_[seId];
		waitForUsable(seId);
		if (se.streamId != 0) {
			soundPool_.stop(se.streamId);
			se.streamId = 0;
		}
	}
	
	static public void setSEVolume(int seId, float volume) {
		if (seId < 0 || MAX_SE_NUM <= seId || ses_[seId] == null) {
			return;
		}
		SE se = ses_[seId];
		waitForUsable(seId);
		se.vol = volume;
		// The new volume also applies to later plays.
		if (se.streamId != 0) {
			soundPool_.setVolume(se.streamId, se.vol, se.vol);
		}
	}
	
	static public float getSEVolume(int seId) {
		if (seId < 0 || MAX_SE_NUM <= seId || ses_[seId] == null) {
			return 0;
		}
		SE se = ses_[seId];
		return se.vol;
	}
	
	// Recreates the sound pool once too many sounds were loaded into it, then reloads every SE
	static private void prepareLoadSE() {
		// The counter includes reloads: if 10 effects are live at a rebuild, onLoadSE resets it to
		// 0 and the reload loop brings it back to 10.
		if (soundPoolLoadCnt_ < MAX_SE_NUM) {
			return;
		}
		for (int i = 0; i < MAX_SE_NUM; i++) {
			SE se = ses_[i];
			if (se != null) {
				if (se.soundId != 0) {
					soundPool_.stop(se.streamId);
					soundPool_.unload(se.soundId);
					se.soundId = 0;
				}
				// Cleared so later calls wait for the new pool's load callback.
				se.isLoaded = false;
			}
		}
		soundPool_.release();
		// The new pool hands out new soundIds; an effect whose reload fails keeps soundId 0.
		onLoadSE();
		for (int i = 0; i < MAX_SE_NUM; i++) {
			SE se = ses_[i];
			if (se != null) {
				int soundId = loadSoundPlayer(se.url);
				if (soundId > 0) {
					se.soundId = soundId;
				}
			}
		}
	}
		
	static private void waitForUsable(int seId) {
		if (seId < 0 || MAX_SE_NUM <= seId || ses_[seId] == null) {
			return;
		}
		
		SE se = ses_[seId];
		long t = System.currentTimeMillis() + 10000;
		// Spins until the load callback sets the flag, or until 10000 ms (10 s) have passed,
		// whichever comes first. On timeout it returns anyway, with the sound possibly still
		// loading. Under the class lock it returns at once, since the callback needs that lock.
		while (!se.isLoaded && !Thread.holdsLock(AudioPlayer.class) && System.currentTimeMillis() < t) {
			Thread.yield();
		}
	}
	
	/**
	 * The .se suffix keeps SE cache files apart from BGM files with the same slot number; id 7
	 * gives lmr_snd/7.se.
	 */
	static private String getSEChacheLocation(int seId) {
		return "lmr_snd/" + seId + ".se";
	}
	
	static private String getSECacheUrl(int seId) {
		return FileScheme + getSEChacheLocation(seId);
	}
	
	static private boolean saveSECache(int seId, byte data[]) {
		return writeFile(getSEChacheLocation(seId), data);
	}
	
	static private void removeSECache(int seId) {
		removeFile(getSEChacheLocation(seId));
	}
	
	static private void onLoadSE() {
		// Creates a pool of MAX_SE_POOL_NUM streams on the music stream with quality 0. The
		// callback does not check status, so a completed load of any status marks the slot ready.
		soundPool_ = new SoundPool(MAX_SE_POOL_NUM, AudioManager.STREAM_MUSIC, 0);
		soundPool_.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
				synchronized (AudioPlayer.class) {
					int seId = findSE(soundId);
					if (seId >= 0 && MAX_SE_NUM > seId && ses_[seId] != null) {
						ses_[seId].isLoaded = true;
					}
				}
			}
		});
		// The count starts again with each new pool.
		soundPoolLoadCnt_ = 0;
	}
	
	static private void onUnloadSE() {
		for (int i = 0; i < MAX_SE_NUM; i++) {
			// Every effect is unloaded before the pool is released. Afterwards soundPool_ is null,
			// so SE loads need onLoad to run again.
			unloadSE(i);
		}
		soundPool_.setOnLoadCompleteListener(null);
		soundPool_.release();
		soundPool_ = null;
		soundPoolLoadCnt_ = 0;
	}

	static private void onResumeSE() {}
	
	static private void onSuspendSE() {
		for (int i = 0; i < MAX_SE_NUM; i++) {
			SE se = ses_[i];
			if (se != null) {
				// Stops rather than pauses, so effects do not continue after resume.
				stopSE(i);
			}
		}
	}
	
	//--------------------------------------------------------------------------------------- 
	//	以下サブルーチン
	//--------------------------------------------------------------------------------------- 
	
	static private boolean isExistData(String url) {
		if (url.indexOf(FileScheme) == 0) {
			return isExistLocalFile(url.substring(FileScheme.length()));
		} else if (url.indexOf(ResScheme) == 0) {
			return isExistResFile(url.substring(ResScheme.length()));
		} else if (url.indexOf(AssetScheme) == 0) {
			return isExistAssetFile(url.substring(AssetScheme.length()));
		}
		return false;
	}
	
	static private MediaPlayer loadMediaPlayer(String url) {
		if (url.indexOf(FileScheme) == 0) {
			return loadMediaPlayerFromLocalFile(url.substring(FileScheme.length()));
		} else if (url.indexOf(ResScheme) == 0) {
			return loadMediaPlayerFromResFile(url.substring(ResScheme.length()));
		} else if (url.indexOf(AssetScheme) == 0) {
			return loadMediaPlayerFromAssetFile(url.substring(AssetScheme.length()));
		}
		// An unknown prefix yields no player, and playBGM then does nothing.
		return null;
	}

	static private int loadSoundPlayer(String url) {
		if (url.indexOf(FileScheme) == 0) {
			return loadSoundFromLocalFile(url.substring(FileScheme.length()));
		} else if (url.indexOf(ResScheme) == 0) {
			return loadSoundFromResFile(url.substring(ResScheme.length()));
		} else if (url.indexOf(AssetScheme) == 0) {
			return loadSoundFromAssetFile(url.substring(AssetScheme.length()));
		}
		// An unknown prefix yields 0, which the SE loaders treat as failure.
		return 0;
	}
	
	static private boolean isExistLocalFile(String location) {
		Activity activity = Utils.getActivity();
		File file = new File(activity.getFilesDir(), location);
		return file.exists();
	}
	
	static private MediaPlayer loadMediaPlayerFromLocalFile(String location) {
		Activity activity = Utils.getActivity();
		MediaPlayer mp = null;
		FileInputStream is = null;
		try {
			String fullPath = activity.getFilesDir() + "/" + location;
			is = new FileInputStream(fullPath);
			mp = new MediaPlayer();
			mp.setDataSource(is.getFD());
			mp.prepare();
		} catch (Throwable e) {
			if (mp != null) {
				mp.release();
				mp = null;
			}
		} finally {
			if (is != null) {
				try { is.close(); } catch (Throwable e) {}
			}
		}
		return mp;
	}

	static private int loadSoundFromLocalFile(String location) {
		Activity activity = Utils.getActivity();
		int soundId = 0;
		FileInputStream is = null;
		try {
			String fullPath = activity.getFilesDir() + "/" + location;
			is = new FileInputStream(fullPath);
			// Counted before the load, so an attempt that throws still counts toward a rebuild.
			soundPoolLoadCnt_++;
			// The length comes from available() on the unread stream, so the whole file is loaded.
			soundId = soundPool_.load(is.getFD(), 0, is.available(), 1);
		} catch (Throwable e) {
		} finally {
			if (is != null) {
				try { is.close(); } catch (Throwable e) {}
			}
		}
		return soundId;
	}
	
	static private boolean isExistResFile(String location) {
		Activity activity = Utils.getActivity();
		int ext = location.lastIndexOf('.');
		// Drops the extension because raw resources are looked up by name alone: title.ogg becomes
		// title. An id of 0 means no such resource.
		String s = (ext >= 0 ? location.substring(0, ext) : location);
		int rid = activity.getResources().getIdentifier(s, "raw", activity.getPackageName());
		return rid != 0;
	}
	
	static private MediaPlayer loadMediaPlayerFromResFile(String location) {
		Activity activity = Utils.getActivity();
		int ext = location.lastIndexOf('.');
		String s = (ext >= 0 ? location.substring(0, ext) : location);
		int rid = activity.getResources().getIdentifier(s, "raw", activity.getPackageName());
		// ここで例外がでる場合はRもしくはresフォルダの設定が間違っている
		return MediaPlayer.create(activity, rid);
	}
	
	static private int loadSoundFromResFile(String location) {
		Activity activity = Utils.getActivity();
		int ext = location.lastIndexOf('.');
		String s = (ext >= 0 ? location.substring(0, ext) : location);
		int rid = activity.getResources().getIdentifier(s, "raw", activity.getPackageName());
		// ここで例外がでる場合はRもしくはresフォルダの設定が間違っている
		soundPoolLoadCnt_++;
		return soundPool_.load(activity, rid, 1);
	}

	static private boolean isExistAssetFile(String location) {
		Activity activity = Utils.getActivity();
		
		long length = -1;
		AssetFileDescriptor afd = null;
		try {
			afd = activity.getAssets().openFd(location);
			length = afd.getLength();
		} catch (Throwable e) {
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (Throwable e) {
				}
			}
		}
		// An asset counts as present only if openFd succeeds and its length is above zero, so an
		// empty asset is treated as missing.
		return length > 0;
	}
	
	static private MediaPlayer loadMediaPlayerFromAssetFile(String content) {
		Activity activity = Utils.getActivity();
		MediaPlayer mp = null;
		AssetFileDescriptor afd = null;
		try {
			afd = activity.getAssets().openFd(content);
			mp = new MediaPlayer();
			// An offset and a length are needed because the descriptor covers the whole package
			// file, not just this asset.
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mp.prepare();
		} catch (Throwable e) {
			if (mp != null) {
				mp.release();
				mp = null;
			}
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (Throwable e) {
				}
			}
		}
		return mp;
	}

	static private int loadSoundFromAssetFile(String content) {
		Activity activity = Utils.getActivity();
		int soundId = 0;
		AssetFileDescriptor afd = null;
		try {
			afd = activity.getAssets().openFd(content);
			// Counted only after openFd succeeds, just before the load.
			soundPoolLoadCnt_++;
			soundId = soundPool_.load(afd, 1);
		} catch (Throwable e) {
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (Throwable e) {
				}
			}
		}
		
		return soundId;
	}

	static private boolean writeFile(String location, byte[] data) {
		Activity activity = Utils.getActivity();
		
		FileOutputStream fos = null;
		try {
			String path = activity.getFilesDir() + "/" + location;
			File file = new File(path);
			File dir = file.getParentFile();
			// Creates lmr_snd on the first write.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Overwrites any older file for the same slot. The method returns true only if the
			// whole write finishes without an exception.
			fos = new FileOutputStream(path);
			fos.write(data);
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable e) {
				}
			}
		}
	}
	
	static private void removeFile(String location) {
		Activity activity = Utils.getActivity();
		
		try {
			File file = new File(activity.getFilesDir(), location);
			// The result of delete is ignored, so a missing file is not an error.
			file.delete();
		} catch (Throwable e) {
		}
	}
}
