/*
 * Plays the video file named by the intent's path extra and closes itself when playback ends or
 * fails. With the isStoppable extra true, lifting a touch also closes it; without that extra, taps
 * are passed on.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.VideoView;

// 動画再生画面
public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private boolean isStoppable_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isStoppable_ = getIntent().getBooleanExtra("isStoppable", false);
		final VideoView video = new VideoView(this);
		video.setOnCompletionListener(this);
		video.setOnErrorListener(this);
		setContentView(video);
		video.setVideoPath(getIntent().getStringExtra("path"));
		video.start();
	}

	// 停止可能ならタップで終了
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isStoppable_ && event.getAction() == MotionEvent.ACTION_UP) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		// Returning true marks the error handled, so the completion listener is not called as
		// well; finish has already run here.
		return true;
	}
}
