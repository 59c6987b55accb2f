/*
 * Builds the list from the rules in the service's user data each time the screen is shown.
 * onCreateView and onResume both call refreshList, which filters the rules and sets a fresh
 * adapter. Each row shows the contact's display name and the kind of traffic blocked. Its button
 * starts RemoveBlocklistTask with that rule and this fragment.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import java.util.ArrayList;
import java.util.List;

import org.linphone.HKBUService;

/**
 * The block list screen (AppScreen.BLOCK_LIST): the contacts the user blocks, from the user's
 * block rules, each with the kind of traffic blocked and an Unblock button, which removes the rule
 * through RemoveBlocklistTask. The rules that block everyone are the settings screen's switches and
 * are not listed here.
 */
public class BlockListFragment extends Fragment {

    private ListView listView;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_list, container, false);
        listView = (ListView) view.findViewById(R.id.blockList);
        emptyView = (TextView) view.findViewById(R.id.blockListEmpty);
        refreshList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume picks up rules that changed while another screen was shown.
        refreshList();
    }

    /** Shows the user's current block rules again. */
    public void refreshList() {
        // Before the views exist, or once the fragment is detached, there is nothing to fill, so
        // the call does nothing.
        if (listView == null || getActivity() == null) {
            return;
        }
        ArrayList<BlockedContact> blocked = new ArrayList<BlockedContact>();
        HKBUService service = HKBUService.getInstance();
        if (service != null && service.userData != null && service.userData.privacyRules != null) {
            for (BlockedContact rule : service.userData.privacyRules) {
                // Skips rules with no name or no type, and names starting with "*@", which block
                // everyone.
                if (rule != null && rule.name != null && rule.type != null && !rule.name.startsWith("*@")) {
                    blocked.add(rule);
                }
            }
        }
        // A new adapter on every refresh replaces all the old rows.
        listView.setAdapter(new BlockListAdapter(getActivity(), blocked));
        // The empty text shows only when no rule passed the filter.
        emptyView.setVisibility(blocked.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class BlockListAdapter extends ArrayAdapter<BlockedContact> {

        BlockListAdapter(Context context, List<BlockedContact> rules) {
            super(context, R.layout.block_list_item, rules);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Their click listener is replaced below, so a reused row
            // never unblocks the rule it showed before.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.block_list_item, parent, false);
            final BlockedContact rule = getItem(position);
            ((TextView) view.findViewById(R.id.blockedName)).setText(TextFormatter.getContactName(rule.name));
            // IM and Call have their own labels; any other type, All, shows the all label.
            int type = rule.type == BlockedContact.BlockType.IM ? R.string.blocklist_type_im
                    : rule.type == BlockedContact.BlockType.Call ? R.string.blocklist_type_call : R.string.blocklist_type_all;
            ((TextView) view.findViewById(R.id.blockedType)).setText(type);
            view.findViewById(R.id.unblockButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task is given this fragment as well as the rule.
                    new RemoveBlocklistTask(rule, BlockListFragment.this).execute(new Void[0]);
                }
            });
            return view;
        }
    }
}
