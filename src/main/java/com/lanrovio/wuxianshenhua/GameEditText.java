/*
 * EditText that can hold a GameGLSurfaceView reference and consumes every key-down after its
 * normal handling.
 */
package com.lanrovio.wuxianshenhua;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class GameEditText extends EditText{

	private GameGLSurfaceView mGameGLSurfaceView;
	
 	public GameEditText(final Context pContext) {
		super(pContext);
	}

	public GameEditText(final Context pContext, final AttributeSet pAttrs,
			final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
	}

	public GameEditText(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}
	
	public void setGameGLSurfaceView(final GameGLSurfaceView pGameGLSurfaceView){
		mGameGLSurfaceView = pGameGLSurfaceView;
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		// Normal editing runs first, but true is always returned, so no key-down reaches the
		// parent or the activity.
		super.onKeyDown(pKeyCode, pKeyEvent);
    	return true;
	}
}
