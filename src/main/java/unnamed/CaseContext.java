/*
 * Public data holder for one hotline case; toString joins every field except chatMessage into a
 * single line.
 */
package unnamed;

/**
 * One hotline case: its last row and who holds it.
 */
public class CaseContext {

    public int status;
    public String caseId;
    public String hotlineId;
    public String studentId;
    public String agentId;
    public MessageItem chatMessage;

    @Override
    public String toString() {
        return "case " + caseId + " status " + status + " hotline " + hotlineId + " student " + studentId + " agent " + agentId;
    }
}
