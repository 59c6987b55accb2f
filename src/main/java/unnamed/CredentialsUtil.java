/*
 * Process-wide static strings holding the shown username and password, both empty at start.
 */
package unnamed;

/**
 * The shown credentials kept in memory beside their preferences; logout and clearing empty both.
 */
public class CredentialsUtil {

    public static String cachedUsername = "";
    public static String cachedPassword = "";
}
