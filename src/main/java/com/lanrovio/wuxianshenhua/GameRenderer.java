package com.lanrovio.wuxianshenhua;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the surface to the engine: init with the view's size once the surface exists, then one
 * step per frame.
 */
public class GameRenderer implements GLSurfaceView.Renderer {

	private int mScreenWidth;
	private int mScreenHeight;

	public void setScreenWidthAndHeight(final int pSurfaceWidth, final int pSurfaceHeight) {
		this.mScreenWidth = pSurfaceWidth;
		this.mScreenHeight = pSurfaceHeight;
	}

	@Override
	public void onSurfaceCreated(final GL10 pGL10, final EGLConfig pEGLConfig) {
		NativeJniTools.init(this.mScreenWidth, this.mScreenHeight);
	}

	@Override
	public void onSurfaceChanged(final GL10 pGL10, final int pWidth, final int pHeight) {
	}

	@Override
	public void onDrawFrame(final GL10 pGL10) {
		NativeJniTools.step();
	}
}
