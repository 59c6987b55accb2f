/*
 * Smack stanza filter that accepts a message when one of its extensions is a HotlineExtension
 * whose agentId equals the filter's agentId, with a first branch that also compares the student.
 */
package unnamed;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

public class HotlineFilter implements PacketFilter {
    String agentId;
    String studentId;

    HotlineFilter(){

    }

    public HotlineFilter(String agentId){
        this.agentId = agentId;
    }

    public HotlineFilter(String agentId, String studentId){
        this.agentId = agentId;
        this.studentId = studentId;
    }

    @Override
    public boolean accept(Stanza packet) {
        // Everything sits inside a catch of Throwable, so a stanza that is not a Message, or an
        // extension with a null agentId or student, is rejected instead of throwing.
        try{
            Message message = (Message) packet;
            for(ExtensionElement packetExtension : message.getExtensions()){
                if(packetExtension != null && packetExtension instanceof HotlineExtension) {
                    if (ValueChecks.isNotEmpty(studentId) && ValueChecks.isNotEmpty(agentId) &&
                            ((HotlineExtension) packetExtension).agentId.equals(agentId) &&
                            ((HotlineExtension) packetExtension).student.equals(studentId)) {
                        return true;
                    }
                    else if( ValueChecks.isNotEmpty(agentId) &&
                            ((HotlineExtension) packetExtension).agentId.equals(agentId)) {
                        return true;
                    }
                }
            }
        }catch(Throwable e){
            //do nothing, filter out the packet
        }
        return false;
    }
}
