/*
 * Shows the directory profile picked in ContactsFragment as a list of label and value rows, chosen
 * by whether the profile's status is "STUDENT". onCreateView inflates the layout, loads the fonts,
 * builds the DetailRow list and binds it through an anonymous ArrayAdapter. Its getView tells rows
 * apart by label text: the phone row gets a dial button that calls through LinphoneActivity, and
 * the marker row gets a send-message button that opens ChatWindow for the contact's JID on the
 * service's domain. Row clicks come back to onClick, which acts only on email labels. The static
 * current field tracks the instance between onResume and onDestroyView.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatWindow;

import java.util.ArrayList;
import java.util.List;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.mediastream.Log;

public class DirectoryContactDetailFragment extends Fragment implements View.OnClickListener {

	/**
	 * Static handle to the fragment on screen. It is set in onResume() and reset to null in
	 * onDestroyView(), so it is null whenever no instance has passed onResume().
	 */
	public static DirectoryContactDetailFragment current = null;

	UserProfile contact;
	/**
	 * Taken from the inflated root view; getView uses it to get the layout inflater for new rows.
	 */
	Context context;

	/**
	 * The adapter is built over this same list object, so its order is the display order.
	 */
	List<DetailRow> items;

	ListView detailList;

	/**
	 * Shown in the header, and passed by the dial listener as the display name of the call.
	 */
	String contactName;
	private TextView editLabel;
	/**
	 * Loaded from assets on each onCreateView: regular for the edit label, bold for values, narrow
	 * bold for labels and semibold for the name.
	 */
	private Typeface regularFont;
	private Typeface boldFont;
	private Typeface narrowBoldFont;
	private Typeface semiboldFont;
	/**
	 * This flag is set instead of rethrowing when the layout cannot be inflated. Both Exception
	 * and Error are caught here.
	 */
	public static boolean inflateFailed = false;
	/**
	 * Returned by onCreateView in both the profile and the no-profile path.
	 */
	View rootView;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing current lets other code see that no detail view is on screen.
		current = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set before the activity callback, so current already points here while
		// onContactDetailResumed runs.
		current = this;

		// The cast needs a LinphoneActivity host; any other host throws ClassCastException.
		final LinphoneActivity activity = (LinphoneActivity) getActivity();
		activity.onContactDetailResumed();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is not attached to container (attachToRoot false), because the fragment manager
		// adds the returned view itself.
		try {
			rootView = inflater.inflate(
					R.layout.activity_fr_sipcontact_detail, container, false);
		} catch (Exception e) {
			DirectoryContactDetailFragment.inflateFailed = true;
		} catch (Error e) {
			DirectoryContactDetailFragment.inflateFailed = true;
		}

		// createFromAsset throws when the asset is missing, so these file names must match files
		// under assets.
		regularFont = Typeface.createFromAsset(getResources().getAssets(),
				"myriad_pro_regular.otf");
		boldFont = Typeface.createFromAsset(getResources().getAssets(), "arialbd.ttf");
		narrowBoldFont = Typeface.createFromAsset(getResources().getAssets(),
				"arial_narrow_bold.ttf");
		semiboldFont = Typeface.createFromAsset(getResources().getAssets(),
				"myriad_pro_semibold.otf");

		// The profile comes from shared state, not from fragment arguments. A null profile skips
		// all row building.
		contact = ContactsFragment.selectedProfile;

		if (contact != null) {
			contactName = contact.getFullName();
			// The name goes to the error log under this tag; the header label below is then
			// selected, which lets it scroll if its layout uses marquee, and given the semibold
			// font.
			FileLog.error("FRSIPCONTACTEDITOR", "name is " + contactName);

			((TextView) rootView.findViewById(R.id.ContactNameLabel))
					.setSelected(true);
			((TextView) rootView.findViewById(R.id.ContactNameLabel))
					.setTypeface(semiboldFont);

			((TextView) rootView.findViewById(R.id.ContactNameLabel))
					.setText(contactName);

			items = new ArrayList<DetailRow>();
			// context must be set here, before getView first needs it to inflate rows.
			this.context = rootView.getContext();
			Log.e("Before adding othername", "");

			// ContactResponseParser reuses UserProfile fields. Mobile holds
			// faculty_office_resrch_cntr, officeNumber holds dept_unit_code, department holds
			// sty_pgm, title holds sty_year, avatarUrl holds tel_no and status holds
			// employee_type. Any other status, including lower-case "student", takes the staff
			// branch.
			if (contact.getStatus().equals("STUDENT")) {
				// A "STUDENT" profile gives four rows in this order: faculty, department code,
				// study program, study year.
				items.add(new DetailRow(
						getString(R.string.contact_view_faculty_school),
						contact.getMobile()));
				items.add(new DetailRow(
						getString(R.string.contact_view_department_unit_code),
						contact.getOfficeNumber()));
				items.add(new DetailRow(
						getString(R.string.contact_view_study_program),
						contact.getDepartment()));
				items.add(new DetailRow(
						getString(R.string.contact_view_study_year),
						contact.getTitle()));
			} else {
				// Staff rows start with the SSO id, read from getJid.
				items.add(new DetailRow(
						getString(R.string.contact_view_ssoid), contact
								.getJid()));
				items.add(new DetailRow(
						getString(R.string.contact_view_faculty_office),
						contact.getMobile()));
				items.add(new DetailRow(
						getString(R.string.contact_view_department_unit_code),
						contact.getOfficeNumber()));
				
				// The phone row is added only when tel_no is non-empty and is not the literal text
				// "null".
				if(contact.getAvatarUrl().length() > 0 && !contact.getAvatarUrl().equals("null"))
					items.add(new DetailRow(
						getString(R.string.contact_view_tel_no),
						contact.getAvatarUrl()));
			}
			
			// This label is a marker: getView compares against the same text and draws the
			// send-message button instead of a label and value.
			items.add(new DetailRow("Send Message",  "Send Message"));


			if (items.isEmpty())
				items.add(new DetailRow("", getString(R.string.no_details_available)));

			// The adapter's default binding, toString into R.id.details, is never used because
			// getView below is overridden without calling super.
			ArrayAdapter<DetailRow> adapter = new ArrayAdapter<DetailRow>(
					getActivity(), R.layout.contact_detail_list_item,
					R.id.details, items) {
				@Override
				public View getView(int position, View view, ViewGroup parent) {

					// Recycled row views keep the state of their last row, so every branch below
					// resets the dial icon, its visibility and its listeners.
					if (view == null) {
						// A null view means there is no row to recycle, so a new one is inflated
						// without a parent.
						LayoutInflater inflater = 
                			    (LayoutInflater) context.getSystemService(
                    			      Context.LAYOUT_INFLATER_SERVICE);
                		view = inflater.inflate(
                    			      R.layout.contact_detail_list_item, 
                            		  null);
					}

					DetailRow row = getItem(position);

					String[] values = { "", "" };
					// values[0] is the label and values[1] the value; the branches below read only
					// these copies.
					values[0] = row.label;
					values[1] = row.value;
					
					
					Log.e("the text to be put is", row);

					// Rows are told apart by label text, so these comparisons must use the same
					// string resources as the rows built above.
					if (values[0].equals(getString(R.string.contact_view_tel_no))) {

						final ImageView dialButton = (ImageView) view
								.findViewById(R.id.dial);

						dialButton.setVisibility(View.VISIBLE);

						dialButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View cv) {
								// The call is placed only if the LinphoneActivity singleton
								// exists; otherwise a tap does nothing.
								if (LinphoneActivity.isInstantiated()) {
									// values is local to each getView call, so each listener dials
									// the number of its own row.
									LinphoneActivity.getInstance().callAddress(values[1],
											contactName, null);
								}
							}
						});
						dialButton.setImageResource(R.drawable.call_answer_default);
					} else if(values[0].equals(getString(R.string.contact_view_email))) {
						// Email rows hide the icon with GONE, which frees its space, while plain
						// rows use INVISIBLE, which keeps it.
						ImageView email = (ImageView) view
								.findViewById(R.id.dial);
						email.setVisibility(View.GONE);
						Log.e("In here - image resource set to email", "ok");						
					}else {
						((ImageView) view.findViewById(R.id.dial))
								.setImageDrawable(null);
						view.setOnClickListener(null);
						view.findViewById(R.id.dial)
								.setOnClickListener(null);
						view.findViewById(R.id.dial)
								.setVisibility(View.INVISIBLE);
					}

					// Every row forwards clicks to onClick, which reads the detailType and details
					// views of the clicked row.
					view.setOnClickListener(DirectoryContactDetailFragment.this);

					if (values != null && values.length > 0) {
						TextView labelView = (TextView) view
								.findViewById(R.id.detailType);

						TextView textView = (TextView) view
								.findViewById(R.id.details);

						FrameLayout sendMessageLayout = (FrameLayout) view
								.findViewById(R.id.textSendMessage);


						// The label is made INVISIBLE rather than GONE, so it still takes up its
						// space while the value is removed.
						if(values[0].equals("Send Message")) {

							labelView.setVisibility(View.INVISIBLE);
							textView.setVisibility(View.GONE);
							sendMessageLayout.setVisibility(View.VISIBLE);
							sendMessageLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {

									final Intent chatIntent = new Intent(
											getActivity(),
											ChatWindow.class);
									// The chat partner is the JID joined to the service domain,
									// e.g. jid "s1" with domain "chat" gives "s1@chat".
									chatIntent.putExtra("other_id", contact.getJid() + "@" + HKBUService.getInstance().userData.settings.domain);
									startActivity(chatIntent);
								}
							});

						} else {

							// Normal rows undo every change the marker branch may have left on a
							// recycled view.
							labelView.setVisibility(View.VISIBLE);
							textView.setVisibility(View.VISIBLE);
							sendMessageLayout.setVisibility(View.GONE);
							sendMessageLayout.setOnClickListener(null);


							labelView.setText(values[0]);
							// Labels use narrow bold, values bold.
							labelView.setTypeface(narrowBoldFont);


							textView.setText(values[1]);
							textView.setTypeface(boldFont);
						}
					} else {
						TextView singleLabel = (TextView) view
								.findViewById(R.id.details);
						singleLabel.setText(row.value);
					}

					return view;
				}
			};

			detailList = (ListView) rootView
					.findViewById(R.id.frSIPContactDetails);

			detailList.setAdapter(adapter);

			editLabel = (TextView) rootView
					.findViewById(R.id.editContact);

			// Only the edit label's font is set here; no listener is attached to it.
			editLabel.setTypeface(regularFont);

			return rootView;
		} else {

			// With no profile, the back stack is popped only outside dual-pane mode. rootView is
			// returned in both cases.
			if (!((LinphoneActivity) getActivity())
							.isDualPane())
				getFragmentManager().popBackStack();
		}

		// Reached only when there is no profile.
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		// Expects a row view holding detailType and details; the adapter registers this listener
		// only on rows.
		TextView labelView = (TextView) v.findViewById(R.id.detailType);

		TextView textView = (TextView) v.findViewById(R.id.details);

		String text = textView.getText().toString();

		String label = labelView.getText().toString();

		// Phone-type labels are matched here but take no action on a row click.
		if (label.equals(getString(R.string.contact_view_phone_number))
				|| label.equals(getString(R.string.contact_view_mobile_number))
				|| label.equals(getString(R.string.contact_view_other_number))
				|| label.equals(getString(R.string.contact_view_sms_number))) {

		}else if (label.contains(getString(R.string.contact_view_email))) {
			// Email labels are matched with contains, so any label holding the email text opens a
			// mailto link. An empty value does nothing.
			if (text.length() > 0) {
				// On envoie un mail
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("mailto:" + text));
				// ACTION_VIEW with a mailto URI goes to whatever app handles email; with none
				// installed, startActivity throws ActivityNotFoundException.
				startActivity(intent);
			}
		}

	}

}
