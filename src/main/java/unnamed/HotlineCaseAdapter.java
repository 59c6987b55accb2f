/*
 * List adapter for an agent's hotline cases, one row per CaseContext, backing
 * HotlineAgentListFragment. getView fills in the student's name, the hotline's name and a preview,
 * which is an attachment label or the case number. It then shows the actions the case's status
 * allows: accept for status 0; reassign and close for status 1 or 2 when this user's bare JID
 * holds the case; and an info line when another agent holds it or it is closed. Each button gets a
 * listener holding its case, which builds a HotlineExtension with the new flag and sends it
 * through CaseUpdateTask or RemoveHotlineCaseTask on the service's XMPP connection. A tap on the
 * row itself goes back to the fragment's onItemClick by position.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.linphone.HKBUService;

public class HotlineCaseAdapter extends ArrayAdapter {
    WeakReference<Context> contextRef;
    ArrayList<CaseContext> cases;
    LayoutInflater inflater;
    ChatDatabase manager;
    HotlineAgentListFragment owner;
    Drawable icon04;
    Drawable icon05;
    Drawable technicalIcon;
    Drawable usersIcon;
    View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Log.e("ChatsListAdapterDoNothing", "in ontouchlistener");
            // mark the view selected and hand the touch on to the parent
            v.setSelected(true);
            return((View)v.getParent()).onTouchEvent(event);

        }
    };

    /**
     * Routes the base class's item lookup to getCase, so a position past the end gives null
     * instead of reaching the base storage, which holds nothing.
     */
    @Override
    public Object getItem(int position) {
        return getCase(position);
    }

    public HotlineCaseAdapter(Context context, ArrayList<CaseContext> cases,
                              HotlineAgentListFragment owner) {
        // Resource id 0 and no items: the base ArrayAdapter stores nothing, which is why getCount,
        // getItem and getView read cases instead.
        super(context, 0);
        // Held weakly so the adapter does not keep the context alive; getView checks that it is
        // still there before filling a row.
        this.contextRef = new WeakReference<Context>(context);
        this.manager = ChatDatabase.getInstance(context);
        this.inflater = LayoutInflater.from(context);
        this.cases = cases;
        this.owner = owner;

        icon04 = context.getResources().getDrawable(R.drawable.hkbu_icon_04);
        icon05 = context.getResources().getDrawable(R.drawable.hkbu_icon_05);
        technicalIcon= context.getResources().getDrawable(R.drawable.technical3);
        usersIcon = context.getResources().getDrawable(R.drawable.users6);
    }

    @Override
    public int getCount() {
        // When ValueChecks.hasItems rejects the list, the adapter reports zero rows.
        if(ValueChecks.hasItems(cases)){
            return cases.size();
        } else {
            return 0;
        }
    }
    public CaseContext getCase(int index){
        // Gives null for an index at or past the end, e.g. index 5 when there are 5 cases; the
        // fragment's onItemClick skips a null case.
        if(ValueChecks.hasItems(cases) && index < cases.size()){
            return cases.get(index);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = contextRef.get();
        if (context != null) {

            // Rows are recycled, so every visibility and text below is set again on each bind
            // rather than assumed from the layout's defaults.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.hotline_case_list_item, null);
            }

            TextView studentNameTextView = (TextView) convertView.findViewById(R.id.contact_name);
            TextView lastChatTextView = (TextView) convertView.findViewById(R.id.last_chat);
            TextView hotlineIdTextView = (TextView) convertView.findViewById(R.id.hotline_id);
            TextView acceptButton = (TextView) convertView.findViewById(R.id.accept);
            TextView reassignButton = (TextView) convertView.findViewById(R.id.reassign);
            TextView closeButton = (TextView) convertView.findViewById(R.id.close);
            TextView infoTextView = (TextView) convertView.findViewById(R.id.info);

            CaseContext hotlineCase = getCase(position);
            // The name shown is what TextFormatter derives from the student id, and the hotline
            // label is what userData returns for hotlineId.
            studentNameTextView.setText(TextFormatter.getContactName(hotlineCase.studentId));
            hotlineIdTextView.setText(HKBUService.getInstance().userData.getHotlineName(hotlineCase.hotlineId));

            // An attachment comes before the case number: a message that has both shows the
            // attachment label.
            if (hotlineCase.chatMessage.fileAttachment != null) {
                lastChatTextView.setText(R.string.attachment);
            } else if (hotlineCase.chatMessage.groupInfo.caseNumber != null) {
                lastChatTextView.setText(hotlineCase.chatMessage.groupInfo.caseNumber);
            }

            //deal with status
            if (hotlineCase.status == 0) {
                //open case: only offer to accept it
                acceptButton.setVisibility(View.VISIBLE);
                reassignButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                infoTextView.setVisibility(View.GONE);
            } else if (hotlineCase.status == 1 ||
                    hotlineCase.status == 2) {
                //taken by an agent: if this is me, then allow me to reassign or close
                acceptButton.setVisibility(View.GONE);
                // Only the agent who holds the case gets the reassign and close buttons. The
                // holder is matched against this user's bare JID.
                if (HKBUService.getBareJid().equals(hotlineCase.agentId)) {
                    reassignButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    infoTextView.setVisibility(View.GONE);
                } else {
                    reassignButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    infoTextView.setVisibility(View.VISIBLE);
                    infoTextView.setText(R.string.hotline_case_taken_by_other_agent);
                }
            } else if (hotlineCase.status == 3) {
                // Status 3, closed, offers no action at all, only the closed notice.
                acceptButton.setVisibility(View.GONE);
                reassignButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                infoTextView.setVisibility(View.VISIBLE);
                infoTextView.setText(R.string.hotline_case_closed);
            }

            // Listeners are replaced on every bind so a recycled row acts on the case it now
            // shows; buttons set to GONE still get one but cannot be tapped.
            acceptButton.setOnClickListener(new AcceptClickListener(hotlineCase));
            reassignButton.setOnClickListener(new ReassignClickListener(hotlineCase));
            closeButton.setOnClickListener(new CloseClickListener(hotlineCase));

        }
        // Captures this row's position so the fragment can look the case up again by position.
        convertView.setOnClickListener(new CaseItemClickListener(position));

        return convertView;
    }

    /**
     * Reassign sends flag 0, the open state, with studentFlag set, and passes an empty holder to
     * CaseUpdateTask where accept passes this user's bare JID.
     */
    class ReassignClickListener implements View.OnClickListener {
        CaseContext hotlineCase;
        GroupInfo contact;
        ReassignClickListener(CaseContext hotlineCase) {
            this.hotlineCase = hotlineCase;
            // The hotline room is looked up once, when the row is bound; its occupants list is
            // what onClick passes to CaseUpdateTask.
            contact = HKBUService.getInstance().userData.getHotline(hotlineCase.hotlineId);
        }

        @Override
        public void onClick(View v) {
            // This constructor stores its first argument as agentId, which buildXml writes as the
            // hotlineid attribute, so the hotline id goes there.
            HotlineExtension hotlineExtension = new HotlineExtension(hotlineCase.hotlineId, hotlineCase.studentId,
                    0);
            hotlineExtension.caseNumber = hotlineCase.caseId;
            // Needed for flag 0: without it buildInnerXml falls through to the body branch instead
            // of writing the student element.
            hotlineExtension.studentFlag = true;
            new CaseUpdateTask(contact.occupants, hotlineCase.studentId, "",
                    HKBUService.getXmppConnection(), hotlineCase.hotlineId, hotlineExtension).execute();
        }
    }

    /**
     * Closing sends flag 3, whose XML carries the student element, through RemoveHotlineCaseTask
     * along with this user's bare JID.
     */
    class CloseClickListener implements View.OnClickListener {
        CaseContext hotlineCase;
        GroupInfo contact;
        CloseClickListener(CaseContext hotlineCase) {
            this.hotlineCase = hotlineCase;
            contact = HKBUService.getInstance().userData.getHotline(hotlineCase.hotlineId);
        }

        @Override
        public void onClick(View v) {
            HotlineExtension hotlineExtension = new HotlineExtension(hotlineCase.hotlineId, hotlineCase.studentId,
                    3);
            hotlineExtension.caseNumber = hotlineCase.caseId;
            new RemoveHotlineCaseTask(hotlineCase.studentId, HKBUService.getBareJid(),
                    HKBUService.getXmppConnection(), hotlineCase.hotlineId, hotlineExtension).execute();
        }
    }

    /**
     * Accepting sends flag 1 with this user's bare JID as the new holder; buildInnerXml has no
     * case for 1, so the extension's content is the flag element alone.
     */
    class AcceptClickListener implements View.OnClickListener {

        CaseContext hotlineCase;
        GroupInfo contact;
        AcceptClickListener(CaseContext hotlineCase) {
            this.hotlineCase = hotlineCase;
            contact = HKBUService.getInstance().userData.getHotline(hotlineCase.hotlineId);
        }

        @Override
        public void onClick(View v) {
            HotlineExtension hotlineExtension = new HotlineExtension(hotlineCase.hotlineId, hotlineCase.studentId,
                    1);
            hotlineExtension.caseNumber = hotlineCase.caseId;
            new CaseUpdateTask(contact.occupants, hotlineCase.studentId, HKBUService.getBareJid(),
                    HKBUService.getXmppConnection(), hotlineCase.hotlineId, hotlineExtension).execute();
        }
    }

    /**
     * Calls the owner's onItemClick with null parent and view and id 0; the owner reads only the
     * position.
     */
    class CaseItemClickListener implements View.OnClickListener {
        int position;

        public CaseItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (owner != null) {
                owner.onItemClick(null, null, position, 0);
            }
        }
    }
}
