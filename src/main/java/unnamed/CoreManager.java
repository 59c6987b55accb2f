package unnamed;

/**
 * LinphoneManager under the name the in-call fragment uses; its static members are the manager's.
 */
public class CoreManager extends LinphoneManager {

    private CoreManager() {
    }
}
