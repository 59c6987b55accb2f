/*
 * Shows contact search results for a StartGroupChat screen. Each row gives a VCardContact's name
 * with either study details or staff details, plus an avatar. getView inflates a row only when
 * none is recycled, but it rebinds every field on each call. Touches on the name and avatar are
 * forwarded to the row, and a row click calls the screen's onItemClick with the position.
 */
package unnamed;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.StartGroupChat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.linphone.HKBUService;

public class ContactSearchAdapter extends ArrayAdapter {
	/**
	 * Passes touches on to an associated view.
	 */
	public class ForwardTouchListener implements View.OnTouchListener {

		/**
		 * The row view that receives the forwarded events. onTouch reports the touch as consumed
		 * only if the target's onTouchEvent does.
		 */
		View target;

		ForwardTouchListener(View target) {
			this.target = target;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return (target != null && target.onTouchEvent(event));
		}
	}

	/**
	 * Held weakly so a finished screen can be collected. getView binds fields only while it is
	 * still reachable.
	 */
	WeakReference<StartGroupChat> chatRef;
	LayoutInflater inflater;
	ArrayList<VCardContact> contacts;

	public ContactSearchAdapter(StartGroupChat context, ArrayList<VCardContact> contacts) {
		super(context, 0);

		this.chatRef = new WeakReference<StartGroupChat>(context);
		this.inflater = LayoutInflater.from(context);
		this.contacts = contacts;
	}

	@Override
	public int getCount() {
		return ValueChecks.hasItems(contacts) ? contacts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	public VCardContact getContact(int position) {
		return ValueChecks.hasItems(contacts) && position < contacts.size() ? contacts.get(position) : null;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (chatRef.get() != null) {
			VCardContact contact = getContact(position);

			if (view == null) {
				view = inflater.inflate(R.layout.chat_contact_list_item, null);
			}

			TextView nameView = (TextView) view.findViewById(R.id.contact_name);
			String vcardName = TextFormatter.getVcardName(contact.vcard);
			// An exact, case-sensitive match on "STUDENT" gives "name - programme, Yr year". Every
			// other type gives "name - ssoId, deptUnitCode".
			if (contact.getEmployeeType().equals("STUDENT")) {
				nameView.setText(vcardName + " - " + contact.getStudyProgramme() + ", Yr " + contact.getStudyYear());
			} else {
				nameView.setText(vcardName + " - " + contact.getSsoId() + ", " + contact.getDeptUnitCode());
			}

			nameView.setOnTouchListener(new ForwardTouchListener(view));

			ImageView avatarView = (ImageView) view.findViewById(R.id.contact_pic);
			avatarView.setOnTouchListener(new ForwardTouchListener(view));

			HKBUService.getInstance().session.getAvatarType();
			// Converts 50 dp to pixels for this display, for example 100 px at density 2.0, so the
			// avatar is loaded at the size it is shown.
			float avatarSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources()
					.getDisplayMetrics());

			AvatarLoader.loadAvatarSized(avatarView, contact.vcard.getJabberId(), avatarSize);

		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chatRef.get().onItemClick(null, null, position, 0);
			}
		});

		return view;
	}

}
