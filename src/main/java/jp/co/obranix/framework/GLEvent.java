package jp.co.obranix.framework;

// GLスレッドで処理するイベント
public final class GLEvent {

	public static final int TypeResume = 1;
	public static final int TypeSuspend = 2;
	public static final int TypeDestroy = 3;
	public static final int TypeSurfaceCreated = 4;
	public static final int TypeSurfaceChanged = 5;
	public static final int TypeSurfaceDestroyed = 6;
	public static final int TypeUsers = 7;

	public final int type;
	public int format, width, height;
	public Runnable r;
	/**
	 * Set by the GL thread once the event is handled; read by the thread that posted it.
	 */
	public volatile boolean isFinished;

	public GLEvent(int type) {
		this.type = type;
	}
}
