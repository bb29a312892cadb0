package nl.peldevel.servicetoolapp.business.controller.userlevel;

/**
 * Told whether a login attempt succeeded.
 */
public interface UserLoginListener {
    void loginSucceeded();

    void loginFailed();
}
