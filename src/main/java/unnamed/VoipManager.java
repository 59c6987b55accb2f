package unnamed;

/**
 * LinphoneManager under the name the diagnosis screen uses; its static members are the manager's.
 */
public class VoipManager extends LinphoneManager {

    private VoipManager() {
    }
}
