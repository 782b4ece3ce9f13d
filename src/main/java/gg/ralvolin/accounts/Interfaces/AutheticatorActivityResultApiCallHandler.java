package gg.ralvolin.accounts.Interfaces;

/**
 * Authenticator flow outcome: the account name on success, nothing on failure.
 */
public interface AutheticatorActivityResultApiCallHandler {
    void onSuccess(final String userName);
    void onFailure();
}
