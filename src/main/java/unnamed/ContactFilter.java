/*
 * Filters a snapshot of the adapter's items taken at construction. performFiltering builds the
 * matching list on a worker thread, and publishResults swaps it into the adapter on the UI thread.
 */
package unnamed;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the directory list by a case-insensitive part of the full name or SSO id. The
 * adapter's items when the filter is made are the full list; an empty text brings them back.
 */
public class ContactFilter extends Filter {

    private final ContactsFragment.ContactAdapter adapter;
    private final List<UserProfile> allProfiles = new ArrayList<UserProfile>();

    public ContactFilter(ContactsFragment.ContactAdapter adapter) {
        this.adapter = adapter;
        // Items added to the adapter later are not part of the snapshot, so filtering never shows
        // them.
        for (int i = 0; i < adapter.getCount(); i++) {
            allProfiles.add(adapter.getItem(i));
        }
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String text = constraint == null ? "" : constraint.toString().toLowerCase();
        List<UserProfile> matches = new ArrayList<UserProfile>();
        for (UserProfile profile : allProfiles) {
            // Both sides are lower-cased, so "CHAN" matches a full name containing "chan"; an
            // empty text keeps every profile.
            if (text.length() == 0 || profile.getFullName().toLowerCase().contains(text)
                    || profile.getJid().toLowerCase().contains(text)) {
                matches.add(profile);
            }
        }
        FilterResults results = new FilterResults();
        results.values = matches;
        results.count = matches.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Notifications are held back so that clear and addAll do not each refresh the list; the
        // single notifyDataSetChanged shows the final result.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll((List<UserProfile>) results.values);
        adapter.notifyDataSetChanged();
    }
}
