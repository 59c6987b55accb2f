package unnamed;

import java.util.ArrayList;

/**
 * A hotline (or a roster or contact group): roomName is its JID, the lookup key; roomJid its
 * display name; occupants its agents, caseTarget the agents told of a new case.
 */
public class GroupInfo {

    public String roomName;
    public String roomJid;
    public String subject;
    public ArrayList<VCardContact> occupants;
    public ArrayList<VCardContact> caseTarget;
}
