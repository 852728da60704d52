/*
 * A callback contract: a platform layer sends it named actions with parameter arrays and reads
 * role data by key.
 */
package platform;

public interface Actionable {
    String InitializeConfig = "InitiConfig";
    String ExitGame = "ExitGame";
    String RestartGame = "RestartGame";
    String LoginFinish = "LoginFinish";
    String PurchaseResult = "PurchaseResult";
    String SetUserInformation = "SetUserInformation";

    String getRoleData(String key);

    void putAction(String action, Object[] params);
}
