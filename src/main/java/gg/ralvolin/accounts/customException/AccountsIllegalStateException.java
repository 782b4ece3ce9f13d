package gg.ralvolin.accounts.customException;

/**
 * Thrown to indicate that an IllegalStateException occurs in Accounts
 */

public class AccountsIllegalStateException extends IllegalStateException {
    public AccountsIllegalStateException(String s) {
        super("Accounts::" + s);
    }
}
