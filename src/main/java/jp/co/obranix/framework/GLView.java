/*
 * Runs an OpenGL ES view whose drawing lives on one dedicated thread. Android surface callbacks
 * and the activity's lifecycle calls only post GLEvent objects through EventQueue, and the thread
 * started in the constructor handles them in order: it builds or rebuilds EGL and calls the native
 * create, timer and destroy hooks. The EGL objects and the stored size are written only on that
 * thread, while other threads read the enable flag and the size. The first successful surface
 * change creates EGL and the native side, later ones only rebuild the window surface, and a
 * destroy event releases both and ends the loop. Text is turned separately into ARGB pixel arrays
 * through a cached bitmap.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

//====================
// OpenGL ES用View
//====================
public final class GLView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Latest constructed view; the static swapBuffers reaches EGL through it, so it acts on
	 * whichever GLView was built last.
	 */
	private static GLView instance_;

	/**
	 * Set false by onSuspend on the caller's thread, and set true only on the GL thread once a
	 * surface is ready; the GL thread clears it again at the suspend.
	 */
	private volatile boolean isEnable_ = false;

	/**
	 * Events from EventQueue wait here. A surface change that fails stays at the head and is
	 * retried on the next pass, unless a destroy waits behind it.
	 */
	private Queue<GLEvent> glQ_ = new LinkedList<GLEvent>();

	/**
	 * Runs run() from construction until a destroy event has been handled.
	 */
	private Thread thread_;

	/**
	 * EGL objects created by initEGL on the GL thread; finalEGL resets only display_, and
	 * regenerateEGL replaces only surface_.
	 */
	private EGL10 egl_;

	private EGLDisplay display_;

	private EGLConfig config_;

	private EGLSurface surface_;

	private EGLContext context_;

	/**
	 * Becomes true once EGL and the native side exist, and false again at their destroy. Meanwhile
	 * surface changes only rebuild the surface.
	 */
	private boolean hasEGL_;

	/**
	 * Size from the first successful surface change; later changes rebuild the surface without
	 * updating it.
	 */
	private int glWidth_, glHeight_;

	// コンストラクタ
	public GLView(Activity activity) {
		super(activity);
		try {
			// Set before the thread starts, since swapBuffers on that thread reads it.
			instance_ = this;

			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			// A translucent format lets what is behind the window show through transparent GL
			// pixels.
			holder.setFormat(PixelFormat.TRANSLUCENT);
			// The GL thread starts at once and keeps polling EventQueue, but no EGL exists until
			// the first surface change event succeeds.
			thread_ = new Thread(this, "GLThread");
			thread_.start();
		} catch (Throwable ex) {
		}
	}

	// アクティビティ作成時のコールバック
	public void onCreate() {
		// 文字列描画用バッファの初期化
		backBuffer4Text_ = null;
	}

	// アクティビティ破棄時のコールバック
	public void onDestroy() {
		// スレッドの終了
		GLEvent e = new GLEvent(GLEvent.TypeDestroy);
		// Spins with yield until the GL thread marks the destroy done, so the native side and EGL
		// are released before the text bitmap is recycled and this returns.
		EventQueue.postGLEvent(e);
		while (!e.isFinished) {
			Thread.yield();
		}
		// 文字列描画用バッファの破棄
		if (backBuffer4Text_ != null) {
			backBuffer4Text_.recycle();
			backBuffer4Text_ = null;
		}
	}

	// アクティビティのResumeに伴うタイマーの開始要求
	public void onResume() {
		// タイマーの再開
		EventQueue.postGLEvent(new GLEvent(GLEvent.TypeResume));
	}

	// アクティビティのSuspendに伴うタイマーの停止要求
	public void onSuspend() {
		// Cleared here at once, so callers of isEnable stop drawing before the GL thread reaches
		// the suspend event.
		isEnable_ = false;

		// タイマーの一時停止
		EventQueue.postGLEvent(new GLEvent(GLEvent.TypeSuspend));
	}

	public boolean isEnable() {
		return isEnable_;
	}

	public int getGLWidth() {
		return glWidth_;
	}

	public int getGLHeight() {
		return glHeight_;
	}

	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	// %%
	// %% プライベートメソッド
	// %%
	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

	// 指定文字列で分割
	private static String[] split(String str, String sep) {
		// Cuts at the first character of sep, taken in the order of sep, that occurs anywhere
		// after the head, not at the nearest one; with sep "," the text "a,b," gives a and b,
		// "a,,b" gives a, an empty piece and b, and an empty text gives an empty array.
		ArrayList<String> array = new ArrayList<String>();
		int articleHead = 0;
		while (articleHead < str.length()) {
			int sepIndex = 0;
			for (int i = 0; i < sep.length(); ++i) {
				sepIndex = str.indexOf(sep.charAt(i), articleHead);
				if (sepIndex >= 0) {
					break;
				}
			}
			if (sepIndex < 0) {
				array.add(str.substring(articleHead));
				break;
			}
			array.add(str.substring(articleHead, sepIndex));
			articleHead = sepIndex + 1;
		}
		String[] ret = new String[array.size()];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = array.get(i);
		}
		return ret;
	}

	// 文字列配列からターゲットの文字列を検索する
	private static int findString(String[] array, String target) {
		// Null entries are skipped, and -1 means no entry equals target.
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == null) {
				continue;
			}
			if (array[i].equals(target)) {
				return i;
			}
		}
		return -1;
	}

	// EGLの初期化
	private boolean initEGL() {
		try {
			// EGLオブジェクト取得
			egl_ = (EGL10) EGLContext.getEGL();
			display_ = egl_.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (display_ == EGL10.EGL_NO_DISPLAY) {
				return false;
			}

			// EGL初期化
			int[] versions = new int[2];
			// versions receives the major and minor EGL version, which are not used further.
			if (!egl_.eglInitialize(display_, versions)) {
				return false;
			}

			// ピクセルフォーマット設定
			// [注意] 高品質重視版(fuzzy=false）
			final int[][] strictCandidate = {
					{ EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
							EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24,
							EGL10.EGL_NONE }, // RGB888+Depth24
					{ EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
							EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
							EGL10.EGL_NONE }, // RGB888+Depth16
					{ EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6,
							EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16,
							EGL10.EGL_NONE }, // RGB565+Depth16
					{ EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_NONE }, // RGBA?+Depth24
					{ EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE }, // RGBA?+Depth16
			};
			// [注意] autoPixelFormatに指定された機種ではデバイス任せの候補を優先
			final int[][] fuzzyCandinate = {
					{ EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_NONE }, // RGBA?+Depth24
					{ EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE }, // RGBA?+Depth16
					{ EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
							EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
							EGL10.EGL_NONE }, // RGB888+Depth16
					{ EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6,
							EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16,
							EGL10.EGL_NONE }, // RGB565+Depth16
			};
			// True when Build.MODEL equals one entry of the comma-separated system string, which
			// picks the device-led candidate list.
			boolean auto = findString(
					split(Utils.getSystemString("OGL:autoPixelFormat"), ","),
					Build.MODEL) >= 0 ? true : false;
			final int[][] configSepcCandidate = auto ? fuzzyCandinate
					: strictCandidate;
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			// Candidates are tried in order and the first one that yields at least one config
			// wins; a false return from eglChooseConfig ends initialisation with false.
			for (int i = 0; i < configSepcCandidate.length; ++i) {
				if (!egl_.eglChooseConfig(display_, configSepcCandidate[i],
						configs, 1, numConfigs)) {
					return false;
				}
				if (numConfigs[0] > 0) {
					break;
				}
			}
			// 候補が見つからなかった場合もconfigs[0]をそのまま使う
			config_ = configs[0];

			// コンテクストの生成
			context_ = egl_.eglCreateContext(display_, config_,
					EGL10.EGL_NO_CONTEXT, null);
			if (context_ == EGL10.EGL_NO_CONTEXT) {
				return false;
			}

			// サーフェスの生成
			surface_ = egl_.eglCreateWindowSurface(display_, config_,
					this.getHolder(), null);
			if (surface_ == EGL10.EGL_NO_SURFACE) {
				// The context and display are released, so that each retry starts afresh.
				egl_.eglDestroyContext(display_, context_);
				egl_.eglTerminate(display_);
				return false;
			}

			// 描画可能な状態にする
			return egl_.eglMakeCurrent(display_, surface_, surface_, context_);
		} catch (Throwable ex) {
		}
		// Reached only after an exception, which is swallowed.
		return false;
	}

	private void finalEGL() {
		try {
			// Unbinds before destroying the surface; only display_ is reset, so surface_ and
			// context_ keep their old handles and a second call does nothing.
			if (display_ != null) {
				if (surface_ != null) {
					egl_.eglMakeCurrent(display_, EGL10.EGL_NO_SURFACE,
							EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					egl_.eglDestroySurface(display_, surface_);
				}
				if (context_ != null) {
					egl_.eglDestroyContext(display_, context_);
				}
				egl_.eglTerminate(display_);
				display_ = null;
			}
		} catch (Throwable ex) {
		}
	}

	// EGLサーフェスの再生成
	private boolean regenerateEGL() {
		try {
			// Needs a display from initEGL; config_ and context_ are reused, so only the window
			// surface is replaced and the context's GL objects stay.
			if (display_ != null) {
				if (surface_ != null) {
					egl_.eglMakeCurrent(display_, EGL10.EGL_NO_SURFACE,
							EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					egl_.eglDestroySurface(display_, surface_);
				}
				surface_ = egl_.eglCreateWindowSurface(display_, config_,
						this.getHolder(), null);
				if (surface_ != EGL10.EGL_NO_SURFACE) // ★ 再生成成功
				{
					return egl_.eglMakeCurrent(display_, surface_, surface_,
							context_);
				}
			}
			// No display yet, which the caller treats as a failed rebuild and keeps the event
			// queued.
			return false;
		} catch (Throwable ex) {
		}
		return false;
	}

	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	// %%
	// %% ■ SurfaceHolder.Callback インターフェースの実装
	// %%
	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

	// サーフェスの解像度が変更された時に呼び出される
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Runs on the UI thread; the size travels in the event and is used by the GL thread only
		// on the first build.
		GLEvent e = new GLEvent(GLEvent.TypeSurfaceChanged);
		e.format = format;
		e.width = width;
		e.height = height;
		EventQueue.postGLEvent(e);
	}

	// サーフェスが生成された時に呼び出される
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The GL thread only acknowledges this; EGL is built on the surface change that follows.
		GLEvent e = new GLEvent(GLEvent.TypeSurfaceCreated);
		EventQueue.postGLEvent(e);
	}

	// サーフェスが破棄された時に呼び出される
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		GLEvent e = new GLEvent(GLEvent.TypeSurfaceDestroyed);
		EventQueue.postGLEvent(e);
	}

	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	// %%
	// %% ■ Runnable インターフェースの実装
	// %%
	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

	// 主処理
	@Override
	public void run() {
		// isLoop ends the thread after a destroy; isRunning picks the sleep, 2 ms while running
		// and 1000 ms after a suspend.
		boolean isLoop = true;
		boolean isRunning = true;
		while (isLoop) {
			// Received events are moved behind those already waiting, so a blocked surface change
			// keeps its place ahead of newer ones.
			Queue<GLEvent> q = EventQueue.receiveGLEvent();
			glQ_.addAll(q);
			q.clear();

			while (!glQ_.isEmpty()) {
				// Peeks rather than removes; each branch polls only once the event is handled.
				GLEvent e = glQ_.element();
				if (e.type == GLEvent.TypeDestroy) {
					if (hasEGL_) {
						onDestroyGLNDK();
						finalEGL();
						hasEGL_ = false;
					}
					isLoop = false;
					e.isFinished = true;
					glQ_.poll();
				} else if (e.type == GLEvent.TypeSurfaceChanged) {
					boolean ok = false;
					if (!hasEGL_) // ★ 初回生成
					{
						// Only this first success stores the size and creates the native side; one
						// swap comes before drawing is enabled.
						if (initEGL()) {
							glWidth_ = e.width;
							glHeight_ = e.height;
							onCreateGLNDK(glWidth_, glHeight_);
							hasEGL_ = true;
							swapBuffers();
							isEnable_ = true; // 初めて描画が可能
							ok = true;
						}
					} else // ★ 二回目以降の生成
					{
						// Later changes keep the native side and the stored size and rebuild only
						// the surface.
						if (regenerateEGL()) {
							swapBuffers();
							isEnable_ = true; // 再び描画が可能
							ok = true;
						}
					}
					if (ok) {
						e.isFinished = true;
						glQ_.poll();
					} else {
						// Leaves the event at the head, so later events wait until the surface can
						// be built; a destroy behind it drops it, so that the destroy is handled.
						boolean destroying = false;
						for (GLEvent d : glQ_) {
							destroying |= d.type == GLEvent.TypeDestroy;
						}
						if (!destroying) {
							break;
						}
						glQ_.poll();
					}
				} else if (e.type == GLEvent.TypeSurfaceCreated) {
					e.isFinished = true;
					glQ_.poll();
				} else if (e.type == GLEvent.TypeSurfaceDestroyed) {
					// The EGL surface is not destroyed here; it is replaced at the next surface
					// change.
					swapBuffers();
					e.isFinished = true;
					glQ_.poll();
				} else if (e.type == GLEvent.TypeSuspend) {
					// Cleared again here, because a surface change handled after onSuspend ran may
					// have set it back to true.
					isEnable_ = false;
					isRunning = false;
					e.isFinished = true;
					glQ_.poll();
				} else if (e.type == GLEvent.TypeResume) {
					// Resume leaves isEnable_ false; drawing is enabled again only by the next
					// successful surface change.
					isRunning = true;
					e.isFinished = true;
					glQ_.poll();
				} else if (e.type == GLEvent.TypeUsers) {
					// Posted user code runs on this thread, with the context current once EGL
					// exists.
					e.r.run();
					e.isFinished = true;
					glQ_.poll();
				} else {
					// Unknown types are marked finished and dropped.
					e.isFinished = true;
					glQ_.poll();
				}
			}

			// Ticks the native side on every pass once EGL exists, also while suspended, but then
			// only about once a second.
			if (hasEGL_) {
				onGLTimerNDK();
			}

			try {
				Thread.sleep(isRunning ? 2 : 1000);
			} catch (Throwable ex) {
			}
		}
	}

	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	// %%
	// %% ★ 文字列描画
	// %%
	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

	// 文字列描画用のバッファ
	private static Bitmap backBuffer4Text_;

	// 文字列をピクセル配列に変換する
	static int[] loadTextGraph(int[] graphSize, String text, int fontSize) {
		// フォントのパラメータ設定
		Paint paint = new Paint();
		paint.setSubpixelText(true);
		paint.setTextSize(fontSize - 0.5f);
		paint.setAntiAlias(true);

		// 必要なテクスチャのサイズを計算
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Width rounds the measured advance up and height spans the font's top to bottom; 40.2
		// wide and 17.6 tall gives a 41x18 area.
		int str_w = (int) Math.ceil(paint.measureText(text));
		int str_h = (int) Math.ceil(fm.bottom - fm.top);

		// テクスチャバッファの準備（ロードされる都度の作成を防ぐためキャッシング）
		if (backBuffer4Text_ == null) {
			// First use sizes the cache exactly to this text.
			backBuffer4Text_ = Bitmap.createBitmap(str_w, str_h,
					Bitmap.Config.ARGB_4444);
		} else if (backBuffer4Text_.getWidth() < str_w
				|| backBuffer4Text_.getHeight() < str_h) {
			// The cache only grows, to the larger of each side: a 100x20 cache and 80x30 text give
			// 100x30.
			int w = backBuffer4Text_.getWidth() < str_w ? str_w
					: backBuffer4Text_.getWidth();
			int h = backBuffer4Text_.getHeight() < str_h ? str_h
					: backBuffer4Text_.getHeight();
			backBuffer4Text_.recycle();
			backBuffer4Text_ = Bitmap.createBitmap(w, h,
					Bitmap.Config.ARGB_4444);
		}
		Canvas canvas = new Canvas(backBuffer4Text_);

		// ビットマップを透明色でクリア
		backBuffer4Text_.eraseColor(Color.argb(0, 0, 0, 0));

		// 文字列を転写
		paint.setColor(Color.argb(255, 255, 255, 255));
		// A baseline at -fm.top puts the font's top on row 0; white on transparent, so the glyph
		// shape is carried by alpha.
		canvas.drawText(text, 0, -fm.top, paint);

		// テクスチャバッファに転送
		int[] buf = new int[str_w * str_h];
		// Copies only the top-left str_w by str_h area with row stride str_w, since the cache may
		// be larger than this text.
		backBuffer4Text_.getPixels(buf, 0, str_w, 0, 0, str_w, str_h);
		// The caller gets the array's width and height through graphSize, which must hold at least
		// two ints.
		graphSize[0] = str_w;
		graphSize[1] = str_h;

		return buf;
	}

	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	// %%
	// %% ★ ネイティブ関数
	// %%
	// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

	// 画面の更新
	static final void swapBuffers() {
		// Uses the EGL objects of instance_; in this file it is called on the GL thread once EGL
		// exists, and each swap is followed by a 5 ms pause.
		instance_.egl_.eglSwapBuffers(instance_.display_, instance_.surface_);
		try {
			Thread.sleep(5);
		} catch (Throwable ex) {
		}
	}

	// クラスメソッド
	public static native void onCreateGLNDK(int width, int height);

	public static native void onDestroyGLNDK();

	public static native void onGLTimerNDK();
}
