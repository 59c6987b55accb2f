/*
 * Shows each call log as a single text line. A click opens the detail screen, passing that call's
 * fields in a Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.linphone.LinphoneActivity;

/** The call history (AppScreen.HISTORY): a row a call, newest first; a row opens its detail. */
public class CallHistoryFragment extends ListFragment {

    /**
     * Kept so that a clicked position maps back to the log its row was built from; rows and logs
     * share indices.
     */
    private List<CallLogManager.CallLog> logs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logs = CallLogManager.getInstance(getActivity()).getCallLogs();
        List<String> rows = new ArrayList<>();
        for (CallLogManager.CallLog log : logs) {
            // Each row is the display name (or the SIP URI when there is none), the status, and
            // the date and time in the short locale format, joined by " - ".
            rows.add((log.displayName != null ? log.displayName : log.sipUri) + " - " + log.status + " - "
                    + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(log.date)));
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onListItemClick(ListView list, View row, int position, long id) {
        CallLogManager.CallLog log = logs.get(position);
        Bundle args = new Bundle();
        args.putString("SipUri", log.sipUri);
        args.putString("DisplayName", log.displayName);
        args.putString("CallStatus", log.status);
        // formatElapsedTime reads seconds, so 75 gives 01:15.
        args.putString("CallTime", DateUtils.formatElapsedTime(log.duration));
        // The date is passed as its raw millisecond number in text form, not formatted.
        args.putString("CallDate", String.valueOf(log.date));
        ((LinphoneActivity) getActivity()).changeScreen(AppScreen.HISTORY_DETAIL, args, false);
    }
}
