/* Stand-in for javax.microedition.khronos.egl.EGL10 (the renderer): its "no" objects are plain ones, so loading it needs no native GL. */
package javax.microedition.khronos.egl;

/**
 * Declares only some of the real EGL10's constants and methods; eglGetError, eglQuerySurface and
 * the others are absent here.
 */
public interface EGL10 extends EGL {
	Object EGL_DEFAULT_DISPLAY = null;
	EGLDisplay EGL_NO_DISPLAY = new EGLDisplay() {};
	EGLContext EGL_NO_CONTEXT = new EGLContext() { public javax.microedition.khronos.opengles.GL getGL() { return null; } };
	EGLSurface EGL_NO_SURFACE = new EGLSurface() {};
	int EGL_BLUE_SIZE = 12322;
	int EGL_GREEN_SIZE = 12323;
	int EGL_RED_SIZE = 12324;
	int EGL_DEPTH_SIZE = 12325;
	int EGL_NONE = 12344;

	boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig);
	EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList);
	EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList);
	boolean eglDestroyContext(EGLDisplay display, EGLContext context);
	boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);
	EGLDisplay eglGetDisplay(Object nativeDisplay);
	boolean eglInitialize(EGLDisplay display, int[] majorMinor);
	boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);
	boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);
	boolean eglTerminate(EGLDisplay display);
}
