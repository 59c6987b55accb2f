/*
 * Plain data holder with public fields that other code sets and reads directly, with no checks;
 * the two lists are null until something assigns them.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A hotline (or a roster or contact group): jid is its JID, the lookup key; name its
 * display name; occupants its agents, caseTarget the agents told of a new case.
 */
public class GroupInfo {

    public String jid;
    public String name;
    public String subject;
    public ArrayList<VCardContact> occupants;
    public ArrayList<VCardContact> caseTarget;
}
