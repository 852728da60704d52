/*
 * A static bridge that keeps one registered EventListener and forwards each request to it, passing
 * arguments through unchanged. The listener lives in a static field shared by the whole process,
 * so setListener must run before any forwarder has an effect. Until then every forwarder does
 * nothing, and the value-returning ones give a default instead ("" or 0). The private forwarders
 * have no caller inside this class, so Java code elsewhere cannot reach them except through
 * reflection or JNI. gameMain is declared native and its body lives in a loaded native library.
 */
package game.Jni;

public class Natives {

    public final static String TAG = "Natives";

    /**
     * Null until setListener is called; each forwarder checks it, so calls made before
     * registration are silently dropped.
     */
    private static EventListener listener;

    /**
     * Replaces any earlier listener; passing null turns every forwarder back into a no-op.
     */
    public static void setListener(EventListener l) {
        listener = l;
    }

    public static EventListener getListener() {
        return listener;
    }

    /**
     * With no listener the Runnable is discarded and never runs; otherwise the listener alone
     * decides which thread runs it.
     */
    private static void runOnGLThread(Runnable pRunnable) {

        if (listener != null) {
            listener.runOnGLThread(pRunnable);
        }

    }

    private static void ExitGame() {

        if (listener != null) {
            listener.ExitGame();
        }

    }

    private static void EnableSoftKeyBD(int enable) {

        if (listener != null) {
            listener.EnableSoftKeyBD(enable);
        }

    }

    /**
     * 问imei.
     */
    private static void OnRequestImei() {

        if (listener != null) {
            listener.OnRequestImei();
        }

    }

    /**
     * 设置弹出软键盘信息.
     */
    private static void setEditTextInfo(String wndname, String HintText, int length, int Masked, int type) {

        if (listener != null) {
            listener.setEditTextInfo(wndname, HintText, length, Masked, type);
        }

    }

    /**
     * 单击编辑框.
     */
    private static void setClickEditbox(String wndname) {

        if (listener != null) {
            listener.setClickEditbox(wndname);
        }

    }

    /**
     * 清空编辑框.
     */
    private static void clearLastEditTextInfo() {

        if (listener != null) {
            listener.clearLastEditTextInfo();
        }

    }

    /**
     * pick photo.
     */
    private static void pickPicture(String fileName, String PicPath) {

        if (listener != null) {
            listener.pickPicture(fileName, PicPath);
        }

    }

    private static void onRequestMemoryInfo() {

        if (listener != null) {
            listener.onRequestMemoryInfo();
        }

    }

    private static void onRequestSdcardPath() {

        if (listener != null) {
            listener.onRequestSdcardPath();
        }

    }

    /**
     * 复制fileBundle中的文件到Document路径下
     */
    private static void CopyFileBundleToDocument(String fileName) {

        if (listener != null) {
            listener.CopyFileBundleToDocument(fileName);
        }

    }

    /**
     * 复制FileBundle下的所有文件到Document路径下
     */
    private static void CopyFilesBundleToDocument() {

        if (listener != null) {
            listener.CopyFilesBundleToDocument();
        }

    }

    /**
     * Get AppVersion.
     */
    public static String GetAppVersionInBundle() {
        // Returns "" when no listener is registered, which a caller cannot tell apart from a
        // listener that itself returned "".
        String result = "";
        if (listener != null) {
            result = listener.GetAppVersionInBundle();
        }

        return result;
    }

    /**
     * 返回sd卡可用空间
     */
    private static int getAvailaleExternalStorageSize() {
        // Falls back to 0 without a listener, which looks the same as a real reading of zero
        // available space.
        int result = 0;

        if (listener != null) {
            result = listener.getAvailaleExternalStorageSize();
        }

        return result;
    }

    /**
     * 返回手机可用内存
     */
    private static int getAvailaleMemorySize() {
        // Same fallback as the storage query: 0 means either no listener or no memory reported.
        int result = 0;

        if (listener != null) {
            result = listener.getAvailaleMemorySize();
        }

        return result;
    }

    // sdk相关．
    public static void Login() {

        if (listener != null) {
            listener.Login();
        }

    }

    public static void Logout() {

        if (listener != null) {
            listener.Logout();
        }

    }

    /**
     * No range or sign checks here; order_number, radio, price and serverid reach the listener
     * exactly as given.
     */
    public static void Pay(int order_number, float radio, int price, int serverid) {

        if (listener != null) {
            listener.Pay(order_number, radio, price, serverid);
        }

    }

    public static void openBBS() {

        if (listener != null) {
            listener.openBBS();
        }

    }

    public static void EnterServer(int serverid) {

        if (listener != null) {
            listener.EnterServer(serverid);
        }

    }

    public static void roleLogin() {

        if (listener != null) {
            listener.roleLogin();
        }

    }

    /**
     * Calling this before its native library is loaded throws UnsatisfiedLinkError.
     */
    public static native int gameMain(String[] args);

    /**
     * Implementations are invoked on whatever thread called the matching forwarder; Natives
     * switches threads for none of them.
     */
    public static interface EventListener {
        void runOnGLThread(Runnable r);

        void ExitGame();

        void EnableSoftKeyBD(int enable);

        void OnRequestImei();

        void setEditTextInfo(String wndname, String HintText, int length, int Masked, int type);

        void setClickEditbox(String wndname);

        void clearLastEditTextInfo();

        void onRequestSdcardPath();

        void pickPicture(String fileName, String PicPath);

        void onRequestMemoryInfo();

        void CopyFilesBundleToDocument();

        /**
         * This parameter receives the forwarder's fileName argument unchanged.
         */
        void CopyFileBundleToDocument(String apkPath);

        // 获取app版本号
        String GetAppVersionInBundle();

        int getAvailaleExternalStorageSize();

        int getAvailaleMemorySize();

        // sdk
        void Login();

        void Logout();

        void Pay(int order_number, float radio, int price, int serverid);

        void openBBS();

        void EnterServer(int serverid);

        void roleLogin();
    }

}
