/*
 * Holds a hotline's status, owner id, case id and title as public fields.
 */
package unnamed;

public class HotlineInfo
{
    public int status;
    public String ownerId;
    public String caseId;
    public String title;
}
