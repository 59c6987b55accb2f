/*
 * Binds each occupant to a row, reading the page's mode flags, default avatar and own Jabber id on
 * every bind, so rows follow the page's current mode whenever the list is redrawn. Rows are
 * recycled through convertView, so each bind sets every view it touches, including the avatar and
 * the visibility of both marks.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.GroupDetailPage;

import java.util.ArrayList;

/**
 * The member rows of the group detail page, over the page's own occupant list: avatar, name, an
 * owner mark, and in the page's admin mode a check on the chosen owners, in its kick mode a
 * remove mark on every member but the user's own pinned row. A tap on a row goes to the page's
 * onItemClick.
 */
public class OccupantListAdapter extends BaseAdapter {

    private final GroupDetailPage page;
    private final ArrayList<VCardContact> occupants;
    private final LayoutInflater inflater;

    public OccupantListAdapter(GroupDetailPage page, ArrayList<VCardContact> occupants) {
        this.page = page;
        this.occupants = occupants;
        // The page doubles as the context for inflating rows.
        this.inflater = LayoutInflater.from(page);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return occupants == null ? 0 : occupants.size();
    }

    @Override
    public VCardContact getItem(int position) {
        return occupants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.group_occupant_item, parent, false);
        VCardContact occupant = getItem(position);
        // An occupant without a vCard has no jid, so it gets the page's default avatar and can
        // never match the user's own row.
        String jid = occupant.vcard != null ? occupant.vcard.getJabberId() : null;

        ImageView avatar = (ImageView) row.findViewById(R.id.occupantAvatar);
        if (jid != null) {
            AvatarLoader.loadAvatar(avatar, jid, false);
        } else {
            avatar.setImageDrawable(page.defaultAvatar);
        }
        ((TextView) row.findViewById(R.id.occupantName)).setText(TextFormatter.getMemberName(occupant));
        row.findViewById(R.id.occupantOwner).setVisibility(occupant.selected ? View.VISIBLE : View.GONE);

        ImageView mark = (ImageView) row.findViewById(R.id.occupantMark);
        // The user's own row is recognised only at position 0, so the page must keep the user
        // first for kick mode to leave that row without a remove mark.
        boolean ownRow = position == 0 && jid != null && jid.equals(page.myJabberId);
        if (page.adminMode) {
            mark.setImageResource(R.drawable.ok4);
            // INVISIBLE rather than GONE keeps the mark's space on rows without a check.
            mark.setVisibility(page.isAdmin(occupant) ? View.VISIBLE : View.INVISIBLE);
        } else if (page.kickMode && !ownRow) {
            mark.setImageResource(R.drawable.remove5);
            mark.setVisibility(View.VISIBLE);
        } else {
            mark.setVisibility(View.GONE);
        }

        // The listener is set again on every bind, so a recycled row reports its current position;
        // the parent is passed as null and the id equals the position, matching getItemId.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.onItemClick(null, v, position, position);
            }
        });
        return row;
    }
}
