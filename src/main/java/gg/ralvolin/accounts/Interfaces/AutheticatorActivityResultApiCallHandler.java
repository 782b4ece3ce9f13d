package gg.ralvolin.accounts.Interfaces;

/**
 * Authenticator flow outcome: a token on success, nothing on failure.
 */
public interface AutheticatorActivityResultApiCallHandler {
    void onSuccess(final String token);
    void onFailure();
}
