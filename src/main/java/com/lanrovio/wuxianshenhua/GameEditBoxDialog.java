/*
 * Full-screen translucent dialog that steps through a list of GameEditTextInfo entries one at a
 * time. For each entry it shows the entry's hint as the title and the native window text in a
 * single-line EditText, with a Next or Finish button beside it. onCreate builds the views, shows
 * entry mindex and then advances mindex, so mindex always points one past the entry on screen.
 * Next is reached from the button or from the keyboard action; it queues the typed text to native
 * code on the GL thread, then loads the following entry through setTextInfo or hides the keyboard
 * and dismisses.
 */
package com.lanrovio.wuxianshenhua;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import game.Jni.Natives;

import java.util.ArrayList;

public class GameEditBoxDialog extends Dialog{

	private TextView mTextViewTitle;
	private EditText mInputEditText;
	private Button   mbutton;

	/**
	 * Entries to edit, in order; only the list constructor sets this, and onCreate and Next read
	 * it.
	 */
	private ArrayList<GameEditTextInfo> minfo;
	/**
	 * Index of the next entry to show: after onCreate or Next has shown entry i it holds i + 1,
	 * and Next treats entry mindex - 1 as the current one.
	 */
	private int mindex;

    /**
     * The mode, flag and return-type codes below are plain ints matched by the switches in
     * setTextInfo; values repeat across the three groups, so each code only has meaning for its
     * own field.
     */
    private final int kEditBoxInputModeAny = 0;
    private final int kEditBoxInputModeNumeric = 1;    /**< Numeric type. */
    private final int kEditBoxInputModePhoneNumber = 2;/**< Phone number type. */
    private final int kEditBoxInputModeEmailAddr = 3; /**< Email address type. */
    private final int kEditBoxInputModeUrl = 4; /**< URL type. */
    private final int kEditBoxInputModeDecimal = 5; /**< Decimal type. */
    private final int kEditBoxInputModeSingleLine = 6; /**< Single line input box. */

    private final int kEditBoxInputFlagPassword = 0;            
    private final int kEditBoxInputFlagSensitive = 1;


    private final int kEditBoxInputFlagInitialCapsWord = 2;     /**< The first letter of each word is capitalized in a of the text to the user. */
    private final int kEditBoxInputFlagInitialCapsSentence = 3; /**< The first letter of each sentence is capitalized in a of the text to the user. */
    private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;/**< All characters are capitalized in a of the text to the user. */


    private final int kKeyboardReturnTypeDefault = 0;        /**< There are various types of return key for different purpose. */
    private final int kKeyboardReturnTypeDone = 1;           /**< Return key-Done type. */
    private final int kKeyboardReturnTypeSend = 2;           /**< Return key-Send type. */
    private final int kKeyboardReturnTypeSearch = 3;         /**< Return key-Search type. */
    private final int kKeyboardReturnTypeGo = 4;             /**< Return key-Go type. */	
    
    /**
     * InputType bits derived from mInputMode and mInputFlag; setTextInfo ORs both into
     * setInputType.
     */
    private int mInputModeConstraints;
    private int mInputFlagConstraints;
    private boolean mIsMultiline;
	private String mTitle;
	private String mMessage;
	private int mInputMode;
	private int mInputFlag;
	private int mReturnType;
	private int mMaxLength;

	/**
	 * Stores the given settings only; minfo and mindex stay unset, and setTextInfo overwrites
	 * these fields for each entry it loads.
	 */
	public GameEditBoxDialog(final Context pContext, final String pTitle, final String pMessage, final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {
		super(pContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		this.mTitle = pTitle;
		this.mMessage = pMessage;
		this.mInputMode = pInputMode;
		this.mInputFlag = pInputFlag;
		this.mReturnType = pReturnType;
		this.mMaxLength = pMaxLength;
	}
	
	/**
	 * Starts at the entry whose wndName equals pCurSelectControl. The loop has no break, so with
	 * duplicate names the last match wins; with no match it starts at 0. Both arguments must be
	 * non-null.
	 */
	public GameEditBoxDialog(final Context pContext, final String pCurSelectControl, final ArrayList<GameEditTextInfo> info){
		super(pContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		minfo = info;
		mindex = 0;
		for (int i = 0; i < minfo.size(); i++){
			if (pCurSelectControl.equals(minfo.get(i).wndName)){
				mindex = i;
			}
		}
	}
	
	/**
	 * Returns null once index reaches the list size, which is how onCreate and Next detect the
	 * end; index must be non-negative.
	 */
	private GameEditTextInfo getEditTextInfo(int index){
		if (index < minfo.size())
			return minfo.get(index);
		else
			return null;
	}
	
	/**
	 * Loads one entry into the views: title and hint come from TextHint, and the text is fetched
	 * from native code by wndName. The keyboard is fixed to text input with a Go key, using a
	 * password type when TextMasked is 1 and all-capitals otherwise. Callers advance mindex before
	 * calling it.
	 */
	private void setTextInfo(GameEditTextInfo info){
		mTitle = info.TextHint;
		mMessage = NativeJniTools.getWindowText(info.wndName);
		mInputMode = kEditBoxInputModeAny;
		if (info.TextMasked == 1)
			mInputFlag = kEditBoxInputFlagPassword;
		else
			mInputFlag = kEditBoxInputFlagInitialCapsAllCharacters;
		mInputEditText.setSingleLine(true);
		mReturnType = kKeyboardReturnTypeGo;
		mMaxLength = 0;
		
		if (mMaxLength > 0) {
			mInputEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mMaxLength)});
		}
		// Only the first line of the native text is kept; for example "abc\ndef" becomes "abc",
		// which fits the single-line box.
		int index = mMessage.indexOf("\n");
		if (index != -1){
			mMessage = mMessage.substring(0, index);
		}
		mTextViewTitle.setText(mTitle);
		mInputEditText.setHint(mTitle);
		mInputEditText.setText(mMessage);
		// mindex has already been advanced, so it equals the size only while the last entry is
		// shown; with 3 entries, showing entry 2 makes mindex 3 and the button reads Finish.
		if (mindex == minfo.size())
			mbutton.setText(GameStringResSet.mFinish);
		else
			mbutton.setText(GameStringResSet.mNext);
		int oldImeOptions = mInputEditText.getImeOptions();
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its own full-screen edit area, so
		// this dialog's box stays in view.
		mInputEditText.setImeOptions((oldImeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI));
		// Re-read so each return-type case below ORs its action onto options that already carry
		// the no-extract flag.
		oldImeOptions = mInputEditText.getImeOptions();
		
        switch (mInputMode) {
	        case kEditBoxInputModeAny:
	        	mInputModeConstraints = InputType.TYPE_CLASS_TEXT;
	            break;
	            
	        case kEditBoxInputModeEmailAddr:
	        	mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	            break;
	            
	        case kEditBoxInputModeNumeric:
	        	mInputModeConstraints =  InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED; 
	            break;
	            
	        case kEditBoxInputModePhoneNumber:
	        	mInputModeConstraints =  InputType.TYPE_CLASS_PHONE;
	            break;
	            
	        case kEditBoxInputModeUrl:
	        	mInputModeConstraints =  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
	            break;
	            
	        case kEditBoxInputModeDecimal:
	        	mInputModeConstraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
	            break;
	            
	        case kEditBoxInputModeSingleLine:
	        	mInputModeConstraints = InputType.TYPE_CLASS_TEXT;
	            break;
        }

        if (mIsMultiline)
        	mInputModeConstraints |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        mInputEditText.setInputType(mInputModeConstraints | mInputFlagConstraints);
        switch (mInputFlag) {
	        case kEditBoxInputFlagPassword:
	        	mInputFlagConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
	            break;
	            
	        case kEditBoxInputFlagInitialCapsAllCharacters:
	        	mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
	            break;
	            
	        case kEditBoxInputFlagInitialCapsSentence:
	        	mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
	            break;
	            
	        case kEditBoxInputFlagInitialCapsWord:
	        	mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
	            break;
	            
	        case kEditBoxInputFlagSensitive:
	        	mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	            break;
        }

        // Combines class, variation and flag bits; for a masked entry this gives TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD.
        mInputEditText.setInputType(mInputFlagConstraints | mInputModeConstraints);

        // mReturnType is set to Go above, so the Go case is the one taken for every entry.
        switch (mReturnType) {
	        case kKeyboardReturnTypeDefault:
	        	mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_NONE);
	        	break;
	            
	        case kKeyboardReturnTypeDone:
	        	mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_DONE);
	        	break;
	            
	        case kKeyboardReturnTypeGo:
	        	mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_GO);
	        	break;
	            
	        case kKeyboardReturnTypeSearch:
	        	mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_SEARCH);
	        	break;
            
	        case kKeyboardReturnTypeSend:
	        	mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_SEND);
	        	break;
            
	        default:
	        	mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_NONE);
	        	break;
        }
	}

	/**
	 * Builds the layout in code: a centered title sits above a horizontal row holding the edit
	 * box, which takes the spare width through weight 1, and the button. It then shows entry
	 * mindex if one exists; the listeners are attached only in that case, so Next is never reached
	 * while mindex is 0.
	 */
	protected void onCreate(final Bundle pSavedInstanceState) {
		Log.e("","!!!!!!gamestart!!!!!");
		super.onCreate(pSavedInstanceState);
		// Integer.MIN_VALUE is 0x80000000 as ARGB, meaning alpha 0x80 with black, so the screen
		// behind shows through dimmed.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Integer.MIN_VALUE));


		final LinearLayout layout = new LinearLayout(this.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		/* Setup Title: */
		this.mTextViewTitle = new TextView(this.getContext());
		mTextViewTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		this.mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		layout.addView(this.mTextViewTitle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		/* Setup InputEdit: */
		this.mInputEditText = new EditText(this.getContext());
		this.mInputEditText.setSingleLine(true);
		LayoutParams editTextParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		// Margins are given in dips and scaled to pixels; the button width of 200 below is raw
		// pixels.
		editTextParams.leftMargin = convertDipsToPixels(20.0f);
		editTextParams.rightMargin = convertDipsToPixels(5.0f);
		this.mInputEditText.setLayoutParams(editTextParams);
		
		/* Setup Button */
		this.mbutton = new Button(this.getContext());
		LayoutParams buttonParams = new LinearLayout.LayoutParams(200, LayoutParams.WRAP_CONTENT);
		buttonParams.leftMargin = convertDipsToPixels(5.0f);
		buttonParams.rightMargin = convertDipsToPixels(20.0f);
		this.mbutton.setLayoutParams(buttonParams);
		// Default label only; setTextInfo replaces it with Next or Finish for each entry.
		this.mbutton.setText(GameStringResSet.mFinish);
		
		LinearLayout slidingRightLinearLayout = new LinearLayout(this.getContext());
		slidingRightLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		slidingRightLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		slidingRightLinearLayout.addView(this.mInputEditText);
		slidingRightLinearLayout.addView(this.mbutton);

		layout.addView(slidingRightLinearLayout);

		this.setContentView(layout, layoutParams);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		GameEditTextInfo dInfo = getEditTextInfo(mindex);
		if (dInfo != null){
			// Advance before setTextInfo so that its Finish check and Next's mindex - 1 lookup
			// both see the shown entry at mindex - 1.
			mindex++;
			setTextInfo(dInfo);
			
	        // The Handler binds to the thread running onCreate, and the 200 ms delay makes focus,
	        // caret-to-end and the keyboard request run after onCreate has returned.
	        final Handler initHandler = new Handler();
	        initHandler.postDelayed(new Runnable() {
				public void run() {
					mInputEditText.requestFocus();
					GameEditBoxDialog.this.mInputEditText.setSelection(mInputEditText.length());
					GameEditBoxDialog.this.openKeyboard();
				}
			}, 200);
	

			this.mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(final TextView pTextView, final int pActionID, final KeyEvent pKeyEvent) {
					boolean ret = false;
					// Any real IME action such as Go triggers Next. IME_NULL comes from the Enter
					// key, and only its key-down event is taken, so one press moves on once and
					// not again on key-up.
					if (pActionID != EditorInfo.IME_NULL || (pActionID == EditorInfo.IME_NULL && pKeyEvent != null && pKeyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
						Next();
						ret = true;
					} 
					return ret;
				}
			});
			mbutton.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					Next();
				}
			});
		}

	}
	
	/**
	 * Commits the shown entry and moves on; it must only run after an entry has been shown,
	 * because it looks up entry mindex - 1.
	 */
	public void Next(){
		// Text and name are read here on the UI thread and captured as finals, so the GL-thread
		// runnable never touches the views.
		final String str = mInputEditText.getText().toString();
		final String wndName = getEditTextInfo(mindex-1).wndName;
		
	      Natives.getListener().runOnGLThread(new Runnable() {
	             @Override
	             public void run() {
	          	   // Empty input is sent as a single space with the third argument true; non-empty
	          	   // text is sent with false.
	          	   if (str.length() > 0)
	        		   NativeJniTools.setWindowText(wndName, str, false);
	        	   else
	        		   NativeJniTools.setWindowText(wndName, " ", true);
	          }
	      });
		
		// The write is only queued, so the dialog can move on or dismiss before native code has
		// applied it.
		GameEditTextInfo dInfo = getEditTextInfo(mindex);
		if (dInfo == null){
			closeKeyboard();
			dismiss();
		}
		else{
			mindex++;
			setTextInfo(dInfo);
		}
	}

	/**
	 * Scales by display density and rounds: 20 dips at density 2.0 gives 40, and 5 dips at 1.5
	 * gives 7.5, which rounds to 8.
	 */
	private int convertDipsToPixels(final float pDIPs) {
		final float scale = this.getContext().getResources().getDisplayMetrics().density;
		return Math.round(pDIPs * scale);
	}

	private void openKeyboard() {
		final InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(this.mInputEditText, 0);
	}

	/**
	 * Uses the edit box's window token, so it must run while the dialog is still attached; Next
	 * calls it before dismiss.
	 */
	private void closeKeyboard() {
		final InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(this.mInputEditText.getWindowToken(), 0);
	}
}
