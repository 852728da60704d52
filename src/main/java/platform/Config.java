package platform;

/**
 * Compile-time constants that identify the game to a third-party SDK; readers of these final
 * Strings get them inlined when compiled.
 */
public class Config {
    public static String TAG = "SdkInvoker";

    //第三方SDK所签发的游戏ID
    public static final String appid = "YOUR_APP_ID";

    //第三方所提供的游戏应用标识
    public static final String productid = "YOUR_PRODUCT_ID";

    //第三方所提供的安全校验key
    public static final String appkey = "YOUR_APP_KEY";

    //第三方所提供的用户付款成功后，第三方服务器通知第三方游戏服务器的url
    public static final String notifyurl = "";
}
