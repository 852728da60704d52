/*
 * OpenGL ES 2.0 view that passes touch input, lifecycle changes and platform messages to native
 * code on the GL thread through queueEvent, and shows or hides the soft keyboard over a linked
 * GameEditText. initView publishes the instance, a shared text watcher and a Handler in static
 * fields, so the last view built replaces them for all callers. Other code drives the keyboard by
 * sending HANDLER_OPEN_IME_KEYBOARD to sHandler, with the starting text as obj, or
 * HANDLER_CLOSE_IME_KEYBOARD. setGameRenderer must precede the first size change, and without
 * setGameEditText the keyboard messages do nothing.
 */
package com.lanrovio.wuxianshenhua;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

class GameGLSurfaceView extends GLSurfaceView {

    // ===========================================================
    // Constants
    // ===========================================================

    public static GameGLSurfaceView mGameGLSurfaceView = null;
    
    /**
     * Watcher shared by every instance; it is detached while text is seeded, so only later edits
     * reach it.
     */
    private static GameTextInputWraper sGameTextInputWraper;

    public static final int HANDLER_OPEN_IME_KEYBOARD = 2;
    public static final int HANDLER_CLOSE_IME_KEYBOARD = 3;

    // ===========================================================
    // Fields
    // ===========================================================
    public static Handler sHandler;

    private GameEditText mGameEditText;
    private GameRenderer mGameRenderer;

    /**
     * Cap on the number of pointers packed into one multi-touch move in onTouchEvent.
     */
    public  final int   Max_MultiEvent = 4;
    public  int     mMultiEnventT[] = new int[Max_MultiEvent];
    public  float mMultiEventPosX[] = new float[Max_MultiEvent];
    public  float mMultiEventPosY[] = new float[Max_MultiEvent];
    
    // ===========================================================
    // Constructors
    // ===========================================================

    public GameGLSurfaceView(final Context pContext) {
        super(pContext);
        initView();
    }

    @SuppressWarnings("unused")
	public GameGLSurfaceView(final Context pContext, final AttributeSet pAttrs) {
        super(pContext, pAttrs);
        initView();
    }


    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public void setGameRenderer(final GameRenderer pGameRenderer) {
        // GLSurfaceView needs setRenderer called once before the view is shown; the ES 2.0 version
        // set in initView already comes before it, as required.
        this.mGameRenderer = pGameRenderer;
        this.setRenderer(this.mGameRenderer);
    }
    protected void initView() {
    	this.setEGLContextClientVersion(2);
        // Focusable in touch mode so the view can take focus back from the edit box after the
        // keyboard closes.
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        
        GameGLSurfaceView.mGameGLSurfaceView = this;
        GameGLSurfaceView.sGameTextInputWraper = new GameTextInputWraper(this);
        // Handler() binds to the constructing thread's looper, so the view must be built on a
        // thread that has one, normally the UI thread.
        GameGLSurfaceView.sHandler = new Handler(){
            
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case HANDLER_OPEN_IME_KEYBOARD:
                    // Nothing happens unless an edit box is linked and it accepts focus.
                    if (mGameEditText != null && mGameEditText.requestFocus()) {
                        // Detach first so clearing and seeding the text does not fire the watcher;
                        // setOriginText then records the seeded text as the baseline before the
                        // watcher is reattached.
                        mGameEditText.removeTextChangedListener(sGameTextInputWraper);
                        mGameEditText.setText("");
                        // obj must be a String; any other type makes this cast throw
                        // ClassCastException.
                        final String text = (String) msg.obj;
                        mGameEditText.append(text);
                        sGameTextInputWraper.setOriginText(text);
                        mGameEditText.addTextChangedListener(sGameTextInputWraper);
                        final InputMethodManager imm = (InputMethodManager) GameGLSurfaceView.mGameGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mGameEditText, 0);
                        Log.d("GLSurfaceView", "showSoftInput");
                    }
                    break;
                    
                case HANDLER_CLOSE_IME_KEYBOARD:
                    if (mGameEditText != null) {
                        // Stops forwarding edits, hides the keyboard and returns focus to the GL
                        // view so keys and touches come here again.
                        mGameEditText.removeTextChangedListener(sGameTextInputWraper);
                        final InputMethodManager imm = (InputMethodManager) GameGLSurfaceView.mGameGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mGameEditText.getWindowToken(), 0);
                        GameGLSurfaceView.this.requestFocus();
                        Log.d("GLSurfaceView", "HideSoftInput");
                    }
                    break;
                }
            }
        };

    }

    /**
     * queueEvent runs the runnable on the GL render thread.
     */
    public void runOnGLThread(final Runnable runnable) {
        this.queueEvent(runnable);
    }

    public GameEditText getGameEditText() {
        return this.mGameEditText;
    }

    public void setGameEditText(final GameEditText pGameEditText) {
        // Links both ways so the edit box can reach this view.
        this.mGameEditText = pGameEditText;
        this.mGameEditText.setGameGLSurfaceView(this);
    }

    public void insertText(final String pText) {
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void deleteBackward() {
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Logs the pair, then forwards it to native code on the GL thread; both strings are captured
     * as finals for the runnable.
     */
    public void sendPlatformMsg(final String cmd, final String msg ) {
        Log.d("xxxx","sendPlatformMsg,"+cmd+","+msg);
        	
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
            	NativeJniTools.sendPlatformMsg(cmd, msg);
            }
        });
    }
	
	@Override
	public void  onPause()
	{
		// Only queues hideBackground(true) on the GL thread.
		this.queueEvent(new Runnable() {
            @Override
            public void run() {
            	Log.e("zcg","-------onPause-----------");
				NativeJniTools.hideBackground(true);
            }
        });	
	}
	
	@Override
	public void  onResume()
	{
        // Continuous mode redraws every frame; hideBackground(false) is then queued on the GL
        // thread.
        this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
               	Log.e("zcg","-------onResume-----------");
        		NativeJniTools.hideBackground(false);
            }
        });
        
        
	}

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void onSizeChanged(final int pNewSurfaceWidth, final int pNewSurfaceHeight, final int pOldSurfaceWidth, final int pOldSurfaceHeight) {
        // isInEditMode is true in layout-editor previews, where no renderer is set; at runtime
        // setGameRenderer must already have run.
        if(!this.isInEditMode()) {
            this.mGameRenderer.setScreenWidthAndHeight(pNewSurfaceWidth, pNewSurfaceHeight);
        }
    }

    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		queueEvent(new Runnable() {
			public void run() {
			}
		});
        // A unicode char of 0 means a non-printing key. Home, search and back are consumed,
        // so back does not reach the activity.
        switch (pKeyEvent.getUnicodeChar()) {
        	case 0:
        		if (KeyEvent.KEYCODE_HOME == pKeyCode || KeyEvent.KEYCODE_SEARCH == pKeyCode)
        			return true;
        		else if (pKeyCode == KeyEvent.KEYCODE_BACK)
        		{
        			this.queueEvent(new Runnable() {
                        
                        @Override
                        public void run() {
                        	Log.e("","-------KEYCODE_BACK-------nativeKeyCancel");
                        }
                    });
        			return true;
        		}
        		else
        			return super.onKeyDown(pKeyCode, pKeyEvent);
        	// Keys with a unicode char, including 1, go on to GLSurfaceView's own handling just
        	// like the default case.
        	case 1:
        	{
        		this.queueEvent(new Runnable() {
					public void run() {	
					}
	        	});
        	}
        		return super.onKeyDown(pKeyCode, pKeyEvent);
        	default:
        		this.queueEvent(new Runnable() {
					public void run() {				
					}
	        	});
	        	return super.onKeyDown(pKeyCode, pKeyEvent);
        }
    }

    @Override
    public boolean onKeyUp(final int pKeyCode, final KeyEvent pKeyEvent) {
        // The result of GLSurfaceView's own handling is returned unchanged.
        final boolean ret = super.onKeyUp(pKeyCode, pKeyEvent);

        if(!ret)
        {
            this.queueEvent(new Runnable() {					
                    
                    @Override
                    public void run() {
                    }
                });

        }
        return ret;

    }

 
    
    @Override
	public boolean onTouchEvent(final MotionEvent event) {		
    	// One pointer sends the raw action with the first pointer's coordinates and id; more
    	// pointers go through MultiEvents.
    	int numEvents = event.getPointerCount();
		if (1 == numEvents)
		{
			// Values are copied before queueing because the MotionEvent is recycled after dispatch
			// and must not be read later on the GL thread.
			final int action = event.getAction();
			final float posX = event.getX();
			final float posY = event.getY();
			final int pointId = event.getPointerId(0);
			queueEvent(new Runnable() {
				public void run() {
					NativeJniTools.touchEvent(action,posX,posY,pointId);
				}
			});
		}
		else {
			// Its constructor runs now, on the UI thread, copying the event into an int array; run
			// later passes only that array to native code.
			class MultiEvents implements Runnable {

				public int     mMultiCount = 0;
				public int[]   mMultiEventT;//Action 加上各触点数据
				MultiEvents()
				{
					final int nActionIndex = event.getActionIndex();
					final int nAction = event.getActionMasked();
					int  actionCode = nAction;
					// Down and pointer-down both become 0, and up and pointer-up both become 1;
					// other masked actions keep their value, so a move stays ACTION_MOVE, which is
					// 2.
					if (MotionEvent.ACTION_POINTER_DOWN==nAction || MotionEvent.ACTION_DOWN==nAction) {
						actionCode = 0;
					} else if (MotionEvent.ACTION_POINTER_UP==nAction || MotionEvent.ACTION_UP==nAction) {
						actionCode = 1;
					}
					// Non-move actions send [action, action index, x, y] for the pointer that
					// changed; coordinates are truncated to ints, so 12.7 becomes 12.
					if (MotionEvent.ACTION_MOVE != actionCode) {
						mMultiEventT = new int[1 + 3];
						mMultiEventT[0] = actionCode;
						mMultiEventT[1] = nActionIndex;
						mMultiEventT[2] = (int) event.getX(nActionIndex);
						mMultiEventT[3] = (int) event.getY(nActionIndex);
					}
					else
					{
				        // A move packs up to Max_MultiEvent pointers as id, x, y triples: with 3
				        // pointers the array is [2, id0, x0, y0, id1, x1, y1, id2, x2, y2], length
				        // 10, and with 6 pointers only the first 4 are sent, length 13.
				        mMultiCount = (numEvents<Max_MultiEvent) ? numEvents : Max_MultiEvent;
						mMultiEventT = new int[1+mMultiCount*3];
						mMultiEventT[0] = actionCode;
						int j = 1;
						for (int i = 0; i < mMultiCount; i++) {
							mMultiEventT[j+0] = event.getPointerId(i);
							mMultiEventT[j+1] = (int) event.getX(i);
							mMultiEventT[j+2] = (int) event.getY(i);
							j += 3;
						}
					}
				}
				@Override
				public void run()
				{
					NativeJniTools.touchEventMulti(mMultiEventT);
				}				
			}
			queueEvent(new MultiEvents());
		}
		
		// Always true, so the view keeps receiving the rest of each gesture after ACTION_DOWN.
		return true;
	}
}
