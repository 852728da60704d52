/*
 * Receives named game actions through putAction and matches each against the action constants it
 * inherits from Actionable. A matched branch reads its string arguments from data and passes a
 * Runnable to runInThread. As written, runInThread has an empty body and getRoleData returns an
 * empty string.
 */
package com.lanrovio.wuxianshenhua;

import platform.Actionable;

public class GameActionRunable
	implements Actionable
{
	/**
	 * Kept from the constructor but not read by any method here.
	 */
	GameActivity activity;

	public GameActionRunable(GameActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Empty body, so the runnables passed in by putAction are never run.
	 */
	public void runInThread(Runnable runnable) {
	}

	@Override
	public String getRoleData(String s) {
		return "";
	}

	@Override
	public void putAction(String action, Object[] data) {
		//User configuration initialization action
		if(action.equals(InitializeConfig)){
			// Arguments arrive as an Object array and are cast to String. A non-String element
			// throws ClassCastException, and only the exact text "true" counts as true.
			String isCreate = (String) data[0];
			if (isCreate.equals("true")) {
                runInThread(new Runnable(){

                    @Override
                    public void run() {
                    }								
                });
			}			
		}
		else if(action.equals(LoginFinish)){
			String isLoginFinish = (String) data[0];
			if (isLoginFinish.equals("true")) {
                runInThread(new Runnable(){

                    @Override
                    public void run() {
                    }								
                });			
			} else {
				runInThread(new Runnable(){

                    @Override
                    public void run() {
                    }								
                });
			}
		}
		else if(action.equals(SetUserInformation)){
			String userId = (String) data[0];
			String userName = (String) data[1];
			
            runInThread(new Runnable(){

                @Override
                public void run() {
                }								
            });
		}
		else if(action.equals(ExitGame)){
					
            runInThread(new Runnable(){

                @Override
                public void run() {
                }								
            });				
		}
		else if(action.equals(PurchaseResult)){
				
			runInThread(new Runnable(){

			@Override
				public void run() {
				}								
			});
			
		}
		
		return;
	}
}
