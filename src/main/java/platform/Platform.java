/*
 * Dispatches string-named actions to handler methods and reports progress through an integer
 * state. Initialize must come first: until it has run, doAction ignores every other action.
 * Initialize posts work to the activity's main looper, which sends InitializeConfig to the
 * Actionable and only then marks the state Success. Callers poll getState to see whether posted
 * work has finished.
 */
package platform;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class Platform {
	static String TAG = "SdkInvoker";

	public static final String Initialize = "Initialize";
	public static final String Login = "Login";
	public static final String Logout = "Logout";
	public static final String Exit = "Exit";
	public static final String Destroy = "Destroy";
	public static final String UserCenter = "UserCenter";
	public static final String BBS = "BBS";
	public static final String Toolbar = "Toolbar";
	public static final String Pay = "Pay";
	public static final String Result = "Result";
	public static final String EnterServer = "EnterServer";
	public static final String Pause = "Pause";
	public static final String Resume = "Resume";
	public static final String Restart = "Restart";
	public static final String RoleLogin = "RoleLogin";

	// 标示操作结果状态
	public static final int State_Unknow = 0;
	public static final int State_Doing = 1;
	public static final int State_Success = 2;
	public static final int State_Fail = 3;
	public static final int State_Other = 4;

	Activity activity;
	Actionable actionable;
	Object[] result;
	/**
	 * Set on the caller's thread before the posted work runs, so doAction accepts further actions
	 * immediately, even before InitializeConfig is delivered.
	 */
	boolean initialized = false;

	/**
	 * Starts at Success; Initialize and Login move it to Doing.
	 */
	int result_state = State_Success;

	public Platform(Activity activity, Actionable actionable) {
		this.activity = activity;
		this.actionable = actionable;
	}

	/**
	 * action must be non-null, or equals throws NullPointerException; strings matching no branch,
	 * and Resume, fall through with no effect.
	 */
	public void doAction(String action, Object[] params) {
		Log.i(TAG, "doAction " + action);

		if (action.equals(Initialize)) {
			Initialize(action, params);
			return;
		}

		if (!initialized) {
			return;
		}

		if (action.equals(Login)) {
			Login(action, params);
		} else if (action.equals(Logout)) {
			Logout(action, params);
		} else if (action.equals(Pay)) {
			Pay(action, params);
		} else if (action.equals(BBS)) {
			BBS(action, params);
		} else if (action.equals(EnterServer)) {
			EnterServer(action, params);
		} else if (action.equals(Destroy)) {
			Destroy(action, params);
		} else if (action.equals(Resume)) {
		} else if (action.equals(Pause)) {
			Pause(action, params);
		} else if (action.equals(Result)) {
			Result(action, params);
		} else if (action.equals(UserCenter)) {
			UserCenter(action, params);
		} else if (action.equals(Restart)) {
			Restart(action, params);
		}
	}

	public int getState() {
		return result_state;
	}

	public Object[] getResult() {
		return result;
	}

	public void Initialize(String action, Object[] params) {
		// A repeat call reports Success at once and posts nothing, so InitializeConfig is
		// delivered at most once per instance.
		if (initialized) {
			result_state = State_Success;
			return;
		}

		result_state = State_Doing;

		initialized = true;

		// The Runnable is queued on the main thread and runs later, so putAction never runs on the
		// thread that called Initialize.
		Handler handler = new Handler(activity.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				actionable.putAction(Actionable.InitializeConfig,
						new String[]{"false" });

				// Set only after putAction returns, so a poller sees Doing until the main thread
				// has processed the callback.
				result_state = State_Success;
			}
		});
	}

	public void Exit(String action, Object[] params) {
	}

	public void Destroy(String action, Object[] params) {
	}

	public void UserCenter(String action, Object[] params) {

	}

	public void BBS(String action, Object[] params) {

	}

	public void Toolbar(String action, Object[] params) {

	}

	public void Result(String action, Object[] params) {

	}

	public void EnterServer(String action, Object[] params) {

	}

	public void Pause(String action, Object[] params) {
	}

	public void Resume(String action, Object[] params) {
	}

	public void Restart(String action, Object[] params) {
	}

	public void Login(String action, Object[] params) {
		result_state = State_Doing;

		Handler handler = new Handler(activity.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public void Logout(String action, Object[] params) {

	}

	public void Pay(String action, Object[] params) {
		// Needs at least four String elements: fewer throw ArrayIndexOutOfBoundsException, and a
		// non-String throws ClassCastException.
		int order_number = Integer.parseInt((String)params[0]);
		// The price is parsed as a float and then cast, which truncates toward zero: "12.9" gives
		// 12 and "-3.7" gives -3.
		int price = (int)Float.parseFloat((String)params[1]);
		int product_id = Integer.parseInt((String)params[2]);
		int server_id = Integer.parseInt((String)params[3]);
	}

	/**
	 * Starts no new thread; the runnable is queued on the activity's main looper and runs on the
	 * UI thread.
	 */
	public void runInThread(Runnable runnable) {
		Handler handler = new Handler(activity.getMainLooper());
		handler.post(runnable);
	}
}
