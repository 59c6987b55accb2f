/*
 * Plain mutable data for one block rule; type says whether IM, calls or all traffic is blocked.
 */
package unnamed;

/**
 * One block rule: name is the blocked JID ("*@domain" for everyone), jid the user who blocks.
 */
public class BlockedContact {

    public enum BlockType {
        IM, Call, All
    }

    public String name;
    public String jid;
    public BlockType type;
}
