package com.lanrovio.wuxianshenhua;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches GameEditText while the soft keyboard is open. Each change is compared with the text last
 * known: the characters after the common beginning are removed with one deleteBackward each, and
 * what was typed after it goes to insertText.
 */
public class GameTextInputWraper implements TextWatcher {

	private final GameGLSurfaceView mGameGLSurfaceView;
	private String mText = "";

	public GameTextInputWraper(final GameGLSurfaceView pGameGLSurfaceView) {
		this.mGameGLSurfaceView = pGameGLSurfaceView;
	}

	public void setOriginText(final String pOriginText) {
		this.mText = pOriginText;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		final String text = s.toString();
		int common = 0;
		while (common < text.length() && common < this.mText.length()
				&& text.charAt(common) == this.mText.charAt(common)) {
			common++;
		}
		for (int i = common; i < this.mText.length(); i++) {
			this.mGameGLSurfaceView.deleteBackward();
		}
		if (common < text.length()) {
			this.mGameGLSurfaceView.insertText(text.substring(common));
		}
		this.mText = text;
	}
}
