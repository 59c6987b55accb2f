package unnamed;

/**
 * Holds the settings of an account.
 */
public class AccountSettings {
    /**
     * Fields are public with no checks; unset strings are null and ints zero.
     */
    public String username;
    public String password;
    public String server;
    public int port;
    public String domain;
    public int expires;
}
