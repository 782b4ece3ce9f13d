package gg.ralvolin.accounts.customException;

/**
 * Thrown to indicate that a task in Accounts failed
 */

public  class AccountsTaskFailedException extends Exception {
    public AccountsTaskFailedException(String s) {
        super("Accounts::" + s);
    }
}
