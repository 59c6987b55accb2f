/*
 * Builds and drives a settings screen as a single list whose rows are string resource ids, drawn
 * by the inner adapter with a layout and binding chosen per id. Toggle rows write their state to
 * the default shared preferences, or send a server request first for the block and sim-ring rows;
 * server-backed rows then announce the change to the user's own XMPP address. Shared preferences
 * and the service's stored block rules are the shared state: listeners write them, and every
 * adapter refresh re-reads them to redraw the toggles, which is also how a failed change snaps a
 * toggle back. Broadcast receivers registered in onResume trigger those refreshes.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.DiagnoseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.setup.SetupActivity;

public class SettingsFragment extends Fragment {

	/**
	 * Rebuilt by resetAdapter; listeners call notifyDataSetChanged on it, so it must exist before
	 * any toggle is touched.
	 */
	private SettingsAdapter adapter;

	/**
	 * Used by the confirmation dialogs and the XMPP receiver to refresh rows after a stored
	 * setting changes.
	 */
	public SettingsAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Each entry is a string resource id that is both the row's identity and its default label;
	 * list order is display order.
	 */
	private ArrayList<Integer> menuItems;
	private ListView settingsList;


	private ImageChooser imageChooser;
	private XmppStateReceiver xmppReceiver;

	/**
	 * Redraws every row when a DID update broadcast arrives, so the sim-ring label and call status
	 * row pick up the current didNumber. Rows are only added or dropped in onCreateView, so this
	 * cannot add the sim-ring row.
	 */
	private BroadcastReceiver didUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Asks for confirmation first; only the Continue button reaches signOut, and Cancel just
	 * closes the dialog.
	 */
	private View.OnClickListener signOutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Builder builder = new Builder(getActivity());
			builder.setTitle("Warning");
			builder.setMessage("This will disconnect UChat system. " + "You will not be able to receive Call and Message "
					+ "after [Sign-out]. Do you wish to continue?");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNegativeButton("Cancel", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("Continue", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					LinphoneActivity.getInstance().signOut();
				}
			});

			builder.show();
		}

	};
	/**
	 * Reads the row's resource id back from the adapter rather than trusting position, because the
	 * sim-ring and call-status rows are optional and shift later positions.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int resId = (Integer) ((ArrayAdapter) parent.getAdapter()).getItem(position);
			if (resId == R.string.settings_blocklist) {
				LinphoneActivity.getInstance().showScreen(AppScreen.BLOCK_LIST, null, false);
			} else if (resId == R.string.my_profile) {
				showImageOptions();
			} else if (resId == R.string.settings_notification_tone) {
				// Request codes 98 (notification) and 99 (ringtone) go through the activity's
				// startActivityForResult, so the picked tone comes back to the activity's
				// onActivityResult, not this fragment's. A null existing URI opens the picker with
				// nothing preselected.
				Intent notificationToneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				notificationToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				notificationToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
				notificationToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				getActivity().startActivityForResult(notificationToneIntent, 98);
			} else if (resId == R.string.settings_ringing_tone) {
				Intent notificationToneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				notificationToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				notificationToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
				notificationToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				getActivity().startActivityForResult(notificationToneIntent, 99);
			} else if (resId == R.string.menu_diagnose){
                // The activity stops listening to LinphoneManager before the diagnose screen
                // opens.
                LinphoneManager.removeListener((LinphoneActivity) getActivity());

              Intent intent = new Intent(getActivity(), DiagnoseActivity.class);
              startActivity(intent);
            } else {
				// Toggle rows also land here; they do nothing unless they are the last row.
				openAboutIfLast(parent, position);
			}
		}
	};

	/**
	 * Shared by both block rows; the tag set in getView tells message blocking from call blocking.
	 * Checking sends a create request for a rule from every sender to the user, unchecking sends a
	 * remove request.
	 */
	private OnCheckedChangeListener blockToggleListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
			// getView sets this tag on the message row and "tag:block:call" on the call row, so
			// any other tag is treated as a call block.
			final boolean isIMBlock = buttonView.getTag().equals("tag:block:message");

			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("from", "*");
			params.put("to", HKBUService.getInstance().getSsoId());
			if (isIMBlock)
                params.put("type", "im");
            else
                params.put("type", "call");

            UChatApiRequest.ApiAction action = isChecked ? UChatApiRequest.ApiAction.CreateBlocklist : UChatApiRequest.ApiAction.RemoveBlocklist;

            UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, action , params,
                    new ApiCallbacks.ApiSuccessListener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject result) {
                            try {
                                final boolean success = result.getBoolean("success");
                                // On success the XMPP notice goes out on its own thread, because
                                // sendPacket does network work, while the returned blocklist is
                                // stored and the rows are redrawn on the calling thread.
                                if (success) {
									Thread thread = new Thread(new Runnable() {
										@Override
										public void run() {
											XMPPConnection xmppConnection = HKBUService.getXmppConnection();
											// With no connection, or a closed one, the notice is
											// skipped and only the local blocklist is updated.
											if (xmppConnection != null && xmppConnection.isConnected()) {
												String to = HKBUService.getBareJid();
												Message message = new Message(to, Message.Type.normal);
												CommandExtension commandExtension = new CommandExtension(
														CommandExtension.CommandType.UPDATE_BLOCKLIST,
														null);
												message.addExtension(commandExtension);
												try {
													xmppConnection.sendPacket(message);
												} catch (SmackException.NotConnectedException e) {
													e.printStackTrace();
												}
											}
										}
									});
									thread.start();

                                    JSONArray blocklist = result.getJSONArray("blocklist");
                                    HKBUService.getInstance().setBlocklist(blocklist);

                                    adapter.notifyDataSetChanged();

                                } else {
                                    // A refusal stores nothing, so redrawing re-reads the old
                                    // block rules and returns the toggle to its previous state.
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FileLog.error("SettingFragment", "Exception occurred");
                                // A response without a boolean success field or without a
                                // blocklist array lands here; redrawing likewise restores the
                                // toggle from the stored rules.
                                adapter.notifyDataSetChanged();
                            }

                        }

                    }, new ApiCallbacks.ApiErrorListener() {

                @Override
                public void onError(ApiError error) {
                    FileLog.error("SettingFragment",
                            "Failed to create block item from * to me");
                    // The toast needs an attached activity; the redraw below still runs so the
                    // toggle is restored from the stored rules.
                    if (isAdded()) {
                        Toast.makeText(getActivity(), "Block all incoming message failed",
                                Toast.LENGTH_SHORT).show();
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            HKBUService.getInstance().session.addRequest(request);

        }
	};

	private OnCheckedChangeListener noOpToggleListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		}
	};

	/**
	 * Dispatches on the tag that getView put on the toggle. Tags are the preference keys
	 * themselves, with "-roaming" appended for the two roaming rows, so the tag is also the key
	 * written.
	 */
	private OnCheckedChangeListener settingToggleListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
			String tag = (String) buttonView.getTag();
			if (tag.equals(getString(R.string.settings_sim_ring))) {
				ApiSession session = HKBUService.getInstance().session;

				Map<String, String> params = new HashMap<String, String>();
				params.put("ssoid", session.getUsername());
				params.put("variable", "disableSimRing");
				// The server field is named as a disable flag, so the values are inverted: checked
				// (sim ring on) sends "0", unchecked sends "1".
				params.put("value", isChecked ? "0" : "1");
				UChatApiRequest request = new UChatApiRequest(session,
						UChatApiRequest.ApiAction.ChangeUserExtra, params,
						new ApiCallbacks.ApiSuccessListener<JSONObject>() {
							@Override
							public void onResponse(JSONObject result) {
								try {
									if (result.getBoolean("success")) {
										AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
											@Override
											protected Void doInBackground(Void... params) {

												XMPPConnection xmppConnection = HKBUService.getXmppConnection();
												if (xmppConnection != null && xmppConnection.isConnected()) {
													String to = HKBUService.getBareJid();
													Message message = new Message(to, Message.Type.normal);
													CommandExtension commandExtension = new CommandExtension(
															CommandExtension.CommandType.UPDATE_EXTRA, null);
													message.addExtension(commandExtension);
													try {
														xmppConnection.sendPacket(message);
													} catch (SmackException.NotConnectedException e) {
														e.printStackTrace();
													}
												}

												return null;
											}
										};
										// From API 11 the notice runs on the thread pool executor
										// rather than the default serial one, so it does not queue
										// behind other AsyncTasks.
										if (Build.VERSION.SDK_INT >= 11) {
											task.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													(Void[]) null);
										}
										else {
											task.execute();
										}

										// The preference is written only after the server accepts,
										// so the stored value follows the server; on refusal the
										// redraw shows the old stored value again.
										Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity())
												.edit();
										editor.putBoolean(getString(R.string.settings_sim_ring), isChecked);
										editor.commit();
									} else {
										Toast.makeText(
												getActivity(),
												String.format(
														getString(R.string.unable_to_change_simring_setting_with_reason),
														result.getString("error")),
												Toast.LENGTH_SHORT).show();
										adapter.notifyDataSetChanged();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(
											getActivity(),
											String.format(
													getString(R.string.unable_to_change_simring_setting_with_reason),
													""), Toast.LENGTH_SHORT).show();
									adapter.notifyDataSetChanged();
								}
							}
						}, new ApiCallbacks.ApiErrorListener() {
							@Override
							public void onError(ApiError error) {
								// A null localized message is swapped for an empty string so the
								// format string still gets its argument.
								String errorMessage = error.getLocalizedMessage() == null ? "" : error
										.getLocalizedMessage();
								Toast.makeText(
										getActivity(),
										String.format(
												getString(R.string.unable_to_change_simring_setting_with_reason),
												errorMessage), Toast.LENGTH_SHORT).show();
								adapter.notifyDataSetChanged();
							}
						});
				session.addRequest(request);
			}
			else if (tag.equals(getString(R.string.settings_sounds))) {
				Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				editor.putBoolean(getString(R.string.settings_sounds), isChecked);
				editor.commit();
			}
			else if (tag.equals(getString(R.string.settings_vibrate))) {
				Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				editor.putBoolean(getString(R.string.settings_vibrate), isChecked);
				editor.commit();
			}
			else if (tag.equals(getString(R.string.settings_connection_attachment))) {
				// Switching mobile data on asks for confirmation and writes the preference only on
				// Yes; switching off writes at once.
				if (isChecked) {
					final ToggleButton button = (ToggleButton) buttonView;

					AlertDialog.Builder builder = new Builder(getActivity()); // Warning
					// message
					builder.setTitle("Warning");
					builder.setMessage(getString(R.string.enabling_mobile_data_prompt_message));
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setNegativeButton("No", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The listener is detached while the toggle is unchecked, so the
							// revert does not re-enter this method and run the unchecked branch,
							// which would also write the roaming preference.
							button.setOnCheckedChangeListener(null);
							button.setChecked(false);
							button.setOnCheckedChangeListener(settingToggleListener);

							dialog.dismiss();
						}
					});
					builder.setPositiveButton("Yes", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
							editor.putBoolean(getString(R.string.settings_connection_attachment), isChecked);
							editor.commit();
							// Redrawing re-enables the roaming attachment row, whose enabled state
							// getView derives from this preference.
							getAdapter().notifyDataSetChanged();
						}
					});
					builder.show();

				} else {
					// Turning mobile data off also turns its roaming preference off, so the
					// roaming row, now disabled by getView, shows unchecked. Example: attachment
					// off writes false to both the attachment key and the attachment key plus
					// "-roaming".
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					editor.putBoolean(getString(R.string.settings_connection_attachment), isChecked);
					editor.putBoolean(getString(R.string.settings_roaming_attachment) + "-roaming",
							isChecked);
					editor.commit();
					getAdapter().notifyDataSetChanged();
				}
			} else if (tag.equals(getString(R.string.settings_connection_call))) {
				if (isChecked) {
					final ToggleButton button = (ToggleButton) buttonView;

					AlertDialog.Builder builder = new Builder(getActivity()); // Warning
					// message
					builder.setTitle("Warning");
					builder.setMessage(getString(R.string.enabling_mobile_data_prompt_message));
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setNegativeButton("No", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							button.setOnCheckedChangeListener(null);
							button.setChecked(false);
							button.setOnCheckedChangeListener(settingToggleListener);

							dialog.dismiss();
						}
					});
					builder.setPositiveButton("Yes", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
							editor.putBoolean(getString(R.string.settings_connection_call), isChecked);
							editor.commit();
							getAdapter().notifyDataSetChanged();
						}
					});
					builder.show();
				} else {
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					editor.putBoolean(getString(R.string.settings_connection_call), isChecked);
					editor.putBoolean(getString(R.string.settings_roaming_call) + "-roaming", isChecked);
					editor.commit();
					getAdapter().notifyDataSetChanged();
				}
			} else if (tag.equals(getString(R.string.settings_roaming_attachment) + "-roaming")) {
				if (isChecked) {
					final ToggleButton button = (ToggleButton) buttonView;

					AlertDialog.Builder builder = new Builder(getActivity()); // Warning message
					builder.setTitle("Warning");
					builder.setMessage(getString(R.string.enabling_roaming_data_prompt_message));
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setNegativeButton("No", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							button.setOnCheckedChangeListener(null);
							button.setChecked(false);
							button.setOnCheckedChangeListener(settingToggleListener);

							dialog.dismiss();
						}
					});
					builder.setPositiveButton("Yes", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
							editor.putBoolean(getString(R.string.settings_roaming_attachment) + "-roaming", isChecked);
							editor.commit();
						}
					});
					builder.show();
				} else {
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					editor.putBoolean(getString(R.string.settings_roaming_attachment) + "-roaming", isChecked);
					editor.commit();
				}
			} else if (tag.equals(getString(R.string.settings_roaming_call) + "-roaming")) {
				if (isChecked) {
					final ToggleButton button = (ToggleButton) buttonView;
					android.app.AlertDialog.Builder builder = new Builder(getActivity()); // Warning message
					builder.setTitle("Warning");
					builder.setMessage(getString(R.string.enabling_roaming_data_prompt_message));
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setNegativeButton("No", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							button.setOnCheckedChangeListener(null);
							button.setChecked(false);
							button.setOnCheckedChangeListener(settingToggleListener);

							dialog.dismiss();
						}
					});
					builder.setPositiveButton("Yes", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
							editor.putBoolean(getString(R.string.settings_roaming_call) + "-roaming", isChecked);
							editor.commit();
						}
					});
					builder.show();

				} else {
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					editor.putBoolean(getString(R.string.settings_roaming_call) + "-roaming", isChecked);
					editor.commit();
				}
			}
		}
	};

	/**
	 * Video is refused in two cases: while any call is active, and when turning it on without the
	 * video permission. Both undo the change on the toggle and show a toast without touching
	 * preferences.
	 */
	CompoundButton.OnCheckedChangeListener videoToggleListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			LinphoneManager.getInstance();
			LinphoneCore lc = LinphoneManager.getCore();

			if (lc != null && lc.getCallsNb() > 0) {
				// Trying to change while in call: forbidden
				buttonView.setChecked(!isChecked);
				Toast.makeText(getActivity(),
						getString(R.string.cannot_change_in_call), Toast.LENGTH_LONG)
						.show();
			} else if (HKBUService.getInstance().getPermissions() !=null && !HKBUService.getInstance().getPermissions().isVideoCallAllowed && isChecked) {
				buttonView.setChecked(!isChecked);
				Toast.makeText(getActivity(),
						"You don't have the video call permission", Toast.LENGTH_LONG)
						.show();
			} else {
				prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				final Editor editor = prefs.edit();
				editor.putBoolean(getString(R.string.settings_enable_video_in_call), isChecked);
				editor.commit();
				// The same value is passed for both flags, so the core follows the stored
				// preference right away.
				LinphoneManager.getCore().enableVideo(isChecked, isChecked);
			}
		}
	};

	/**
	 * Stores the do-not-disturb flag for calls only; the message variant below uses a separate
	 * key.
	 */
	OnCheckedChangeListener dndCallListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Editor editor = prefs.edit();
			editor.putBoolean(getString(R.string.pref_dnd_call), isChecked);
			editor.commit();
		}
	};

	OnCheckedChangeListener dndMessageListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Editor editor = prefs.edit();
			editor.putBoolean(getString(R.string.pref_dnd_message), isChecked);
			editor.commit();
		}
	};

	OnCheckedChangeListener urgentRingListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putBoolean(getString(R.string.pref_always_ring_for_urgent_call), isChecked);
			editor.commit();
		}
	};

	SharedPreferences prefs;
	/**
	 * Adapter position of the highlighted row in dual-panel mode; -1 matches no position, so no
	 * row triggers highlightItem until it is changed.
	 */
	int selectedIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FileLog.error("SettingsMenu", "in onCreateView");
		// Runs on every view creation, so the menu list and adapter are rebuilt from scratch each
		// time the fragment's view is recreated.
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		settingsList = (ListView) view.findViewById(R.id.settingsListView);

		prefs = PreferenceManager.getDefaultSharedPreferences(LinphoneActivity.getInstance());
		ImageButton signOutButton = (ImageButton) view.findViewById(R.id.signoutButton);
		signOutButton.setOnClickListener(signOutListener);

		menuItems = new ArrayList<Integer>();

		menuItems.add(R.string.my_profile);

		menuItems.add(R.string.settings_blocklist);
		menuItems.add(R.string.settings_block_incoming_message);
		menuItems.add(R.string.settings_block_incoming_call);

		menuItems.add(R.string.settings_enable_video_in_call);

		// The sim-ring row and, further down, the call-status row are shown only for a non-null,
		// non-empty DID number, so the row count is not fixed.
		if (HKBUService.getInstance().didNumber != null && HKBUService.getInstance().didNumber.length() > 0)
			menuItems.add(R.string.settings_sim_ring);
		menuItems.add(R.string.settings_sounds);
		menuItems.add(R.string.settings_vibrate);
		menuItems.add(R.string.settings_notification_tone);
		menuItems.add(R.string.settings_ringing_tone);

		menuItems.add(R.string.settings_connection_attachment);
		menuItems.add(R.string.settings_connection_call);
		menuItems.add(R.string.settings_roaming_attachment);
		menuItems.add(R.string.settings_roaming_call);

		menuItems.add(R.string.settings_status_messaging);
		if (HKBUService.getInstance().didNumber != null && HKBUService.getInstance().didNumber.length() > 0)
			menuItems.add(R.string.settings_status_call);

		menuItems.add(R.string.menu_diagnose);
		// About must stay last: openAboutIfLast opens it purely by position, so a row appended
		// after it would break that.
		menuItems.add(R.string.menu_about);
		resetAdapter();
		settingsList.setOnItemClickListener(itemClickListener);

		FileLog.error("SettingsMenu", "in onCreateView, returning");

		// Created here but registered only in onResume, so it exists before the first
		// registration.
		xmppReceiver = new XmppStateReceiver();

		return view;
	}

	void resetAdapter() {
		FileLog.error("SettingsMenu", "resetting adapter in method");
		// Before onCreateView menuItems is null, and after detach there is no activity; both cases
		// leave the current adapter in place.
		if (getActivity() == null || menuItems == null)
			return;
		adapter = new SettingsAdapter(getActivity(), R.layout.simple_list_item_1, R.id.text1, menuItems);
		settingsList.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		((LinphoneActivity) getActivity()).onSettingsShown();

		// Both receivers are registered here and unregistered in onPause, so they stay paired.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(didUpdateReceiver,
				new IntentFilter("com.welsanor.hkbu.extra.did.update"));

		IntentFilter filter = new IntentFilter();
		filter.addAction("xmppStateResult");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(xmppReceiver, filter);
	}

	@Override
	public void onPause() {
		// Unregistering before super.onPause keeps the receivers from firing into a paused
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(didUpdateReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(xmppReceiver);

		super.onPause();
	}

	private void openAboutIfLast(AdapterView<?> parent, int position) {
		// Position is compared with the adapter's count, so it works with or without the optional
		// rows.
		if (parent != null && position == parent.getCount() - 1 && LinphoneActivity.getInstance() != null) {
			LinphoneActivity.getInstance().showScreen(AppScreen.ABOUT, null);
		}
	}

	/**
	 * Repaints the list's visible child views, not adapter positions: i counts from the first row
	 * on screen. The chosen row gets a white background and blue text, and every other row gets
	 * grey with dark text.
	 */
	public void highlightItem(AdapterView<?> parent, int index) {

		FileLog.error("SettingsMenuHighlighter", " the item index is" + index);

		for (int i = 0; i < parent.getChildCount(); i++) {
			// The chosen row stays grey when setup and the version check are done, the server
			// version is below 3.2 and the index is 6. Example: setupDone and versionChecked true,
			// server "3.1", index 6 makes this test true, and the inner test fails because setup
			// is done, so the row goes grey.
			if (index == 7 && index == 8 || SetupActivity.versionChecked && !LinphoneActivity.isVersionAtLeast(SetupActivity.serverVersion, "3.2")
					&& (index == 6) || !SetupActivity.setupDone || !SetupActivity.versionChecked || i != index) {
				// Before setup is done the chosen row is still highlighted unless it is index 3.
				if (!SetupActivity.setupDone && i == index && i != 3) {
					View v = parent.getChildAt(i);// here you will get view of
					// particular item of the
					// listview.
					v.setBackgroundColor(Color.rgb(255, 255, 255));
					TextView tv = (TextView) v.findViewById(R.id.text1);
					if (tv != null) {
						tv.setTextColor(Color.rgb(0, 215, 248));
					}

				} else {

					View v = parent.getChildAt(i);
					v.setBackgroundColor(Color.rgb(200, 200, 200));

					TextView tv = (TextView) v.findViewById(R.id.text1);
					if (tv != null) {
						tv.setTextColor(Color.rgb(65, 65, 65));
					}
				}
			}

			else {
				View v = parent.getChildAt(i);
				v.setBackgroundColor(Color.rgb(255, 255, 255));
				TextView tv = (TextView) v.findViewById(R.id.text1);
				tv.setTextColor(Color.rgb(0, 215, 248));
			}
		}

	}

	public class SettingsAdapter extends ArrayAdapter<Integer> {
		private LayoutInflater inflater;

		public SettingsAdapter(Context context, int resource, int textViewResourceId, ArrayList<Integer> objects) {
			super(context, resource, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * A new row is inflated on every call and convertView is ignored, so each toggle starts
		 * with no listener. That lets setChecked run below before the listener is attached without
		 * firing it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int resId = getItem(position);
			View view;
			if (resId == R.string.my_profile) {
				view = inflater.inflate(R.layout.settings_profile, parent, false);
			}
			else if (resId == R.string.settings_blocklist || resId == R.string.menu_about
					|| resId == R.string.menu_diagnose) {
				view = inflater.inflate(R.layout.simple_list_item, parent, false);
			}
			else if (resId == R.string.settings_notification_tone || resId == R.string.settings_ringing_tone) {
				view = inflater.inflate(R.layout.simple_list_item_tone, parent, false);
			}
			else if (resId == R.string.settings_status_call || resId == R.string.settings_status_messaging) {
				view = inflater.inflate(R.layout.simple_list_item_12, parent, false);
			}
			else {
				view = inflater.inflate(R.layout.simple_list_item_with_toggle, parent, false);
			}

			// The two mobile-data rows show a separate display string; their own resource id stays
			// their preference key and tag.
			TextView mainText = (TextView) view.findViewById(R.id.label);
			if (mainText != null) {
				switch (resId) {
					case R.string.settings_connection_attachment:
						mainText.setText(getResources().getString(R.string.settings_connection_attachment_display));
						break;
					case R.string.settings_connection_call:
						mainText.setText(getResources().getString(R.string.settings_connection_call_display));
						break;
					default:
						mainText.setText(getResources().getString(resId));
				}
			}

			ToggleButton toggle = (ToggleButton) view.findViewById(R.id.toggleButton);
			switch (resId) {
				case R.string.my_profile:
					ImageView profileImageView = (ImageView) view.findViewById(R.id.profileImage);
					TextView nicknameText = (TextView) view.findViewById(R.id.nicknameText);
					TextView departmentText = (TextView) view.findViewById(R.id.departmentText);
					TextView ssoidText = (TextView) view.findViewById(R.id.ssoidText);
					// The profile row reads name, department and SSO id from the service on every
					// draw; a null department shows as empty text.
					nicknameText.setText(TextFormatter.getContactName(HKBUService.getInstance().getOwnJid()));
					String department = HKBUService.getInstance().getDepartment() != null ? HKBUService.getInstance().getDepartment() : "";
					departmentText.setText(department);
					ssoidText.setText(HKBUService.getInstance().getSsoId());

					VCardContact contact = HKBUService.getOwnContact();
					// The cached avatar is used when present; otherwise a default icon shows while
					// AvatarLoader fetches one sized to 50dp.
					if (contact != null && contact.avatar != null) {
						profileImageView.setImageBitmap(contact.avatar);
					} else {
						profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.hkbu_icon_05));
						String username = (HKBUService.getBareJid() == null) ? "" : HKBUService.getBareJid();
						String ssoid = HKBUService.getInstance().session.getUsername() != null ? HKBUService
								.getInstance().session.getUsername() : "";
						String apiKey = HKBUService.getInstance().session.getPassword() != null ? HKBUService
								.getInstance().session.getPassword() : "";

						AvatarLoader.loadAvatarWithSize(profileImageView, username,
								TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
										getContext().getResources().getDisplayMetrics()),
								false);
					}
					break;
				case R.string.settings_sim_ring:
					view.findViewById(R.id.dividerTop).setVisibility(View.GONE);
					if (toggle != null) {
						final String tag = getString(R.string.settings_sim_ring);
						toggle.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
								.getBoolean(tag, true));
						toggle.setOnCheckedChangeListener(settingToggleListener);
						toggle.setTag(tag);
					}

					// The sim-ring label is a format string filled with the DID number. The
					// preference key above is read without that argument.
					mainText.setText(getResources().getString(R.string.settings_sim_ring,
							HKBUService.getInstance().didNumber));
					break;

				case R.string.settings_enable_video_in_call:

					view.findViewById(R.id.dividerTop).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.dividerText)).setText("CALLS");

					LinphoneManager linphoneManager = LinphoneManager.getInstance();

					if (toggle != null && linphoneManager != null) {
						toggle.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
								.getBoolean(getString(R.string.settings_enable_video_in_call), true));

						// Without the video permission the toggle is forced off and disabled, and
						// false is stored, so the preference cannot stay true.
						if (HKBUService.getInstance().getPermissions() != null && !HKBUService.getInstance().getPermissions().isVideoCallAllowed) {
							toggle.setChecked(false);
							toggle.setEnabled(false);

							Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
							editor.putBoolean(getString(R.string.settings_enable_video_in_call), false);
							editor.commit();
						}
						// Attached after the forced state above, so that drawing the row does not
						// run the listener.
						toggle.setOnCheckedChangeListener(videoToggleListener);
					}
					break;

				case R.string.settings_sounds:
				case R.string.settings_vibrate:
					// Sounds opens the notification section, so only it shows the divider and its
					// heading; vibrate follows under the same heading.
					view.findViewById(R.id.dividerTop).setVisibility(
							resId == R.string.settings_sounds ? View.VISIBLE : View.GONE);
					((TextView) view.findViewById(R.id.dividerText)).setText(
							resId == R.string.settings_sounds ? "IN-APP NOTIFICATIONS" : "");
					if (toggle != null) {
						toggle.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(resId), true));
						toggle.setOnCheckedChangeListener(settingToggleListener);
						toggle.setTag(getString(resId));
					}
					break;
				case R.string.settings_notification_tone:
					view.findViewById(R.id.dividerTop).setVisibility(View.GONE);
					TextView toneLabel = (TextView) view.findViewById(R.id.textLeft);
					TextView textRight = (TextView) view
							.findViewById(R.id.textRight);
					if (toneLabel != null) {
						toneLabel.setText(getString(resId));
					}
					if (textRight != null) {
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						// Both tone keys default to the system ringtone URI; the notification row
						// uses the notification key, so either row shows the system ringtone's
						// title until a tone is picked.
						String toneRingTone = sharedPreferences.getString(
								getString(R.string.settings_ringing_tone),
								"content://settings/system/ringtone");
						String toneNotification = sharedPreferences.getString(
								getString(R.string.settings_notification_tone),
								"content://settings/system/ringtone");
						if (resId == R.string.settings_notification_tone) {
							toneRingTone = toneNotification;
						}
						Uri toneUri = Uri.parse(toneRingTone);
						// The title is looked up from the stored URI each time the row is drawn,
						// so it reflects the latest pick after a refresh.
						String toneTitle = RingtoneManager.getRingtone(getActivity(), toneUri)
								.getTitle(getActivity());
						textRight.setText(toneTitle);
						textRight.setTextColor(getActivity().getResources()
								.getColorStateList(R.color.contacts_text_color_selector));
					}
					break;
				case R.string.settings_ringing_tone:
					view.findViewById(R.id.dividerTop).setVisibility(View.GONE);
					TextView ringLabel = (TextView) view.findViewById(R.id.textLeft);
					TextView textR = (TextView) view
							.findViewById(R.id.textRight);
					if (ringLabel != null) {
						ringLabel.setText(getString(resId));
					}
					if (textR != null) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						String toneR = sp.getString(
								getString(R.string.settings_ringing_tone),
								"content://settings/system/ringtone");
						String toneN = sp.getString(
								getString(R.string.settings_notification_tone),
								"content://settings/system/ringtone");
						if (resId == R.string.settings_notification_tone) {
							toneR = toneN;
						}

						// This row always shows the ringing-tone key's value, since resId here is
						// the ringing tone.
						Uri toneU = Uri.parse(toneR);
						String toneT = RingtoneManager.getRingtone(getActivity(), toneU)
								.getTitle(getActivity());
						textR.setText(toneT);
						textR.setTextColor(getActivity().getResources()
								.getColorStateList(R.color.contacts_text_color_selector));
					}
					break;
				case R.string.settings_roaming_call:
				case R.string.settings_connection_call:
				case R.string.settings_roaming_attachment:
				case R.string.settings_connection_attachment:
					view.findViewById(R.id.dividerTop).setVisibility(
							resId == R.string.settings_connection_attachment
									|| resId == R.string.settings_roaming_attachment ? View.VISIBLE
									: View.GONE);

					((TextView) view.findViewById(R.id.dividerText))
							.setText(resId == R.string.settings_connection_attachment ? "ALLOW USING MOBILE DATA FOR"
									: (resId == R.string.settings_roaming_attachment ? "ALLOW USING ROAMING DATA FOR "
									: ""));

					if (toggle != null) {
						// Roaming rows read their key plus "-roaming" with default false; the
						// mobile-data rows read their plain key with default true.
						boolean defaultRoamingValue = PreferenceManager
								.getDefaultSharedPreferences(getActivity()).getBoolean(
										getString(resId) + "-roaming", false);
						toggle.setChecked(resId == R.string.settings_connection_call
								|| resId == R.string.settings_connection_attachment ? PreferenceManager
								.getDefaultSharedPreferences(getActivity()).getBoolean(getString(resId), true)
								: defaultRoamingValue);
						toggle.setOnCheckedChangeListener(settingToggleListener);
						// The tag gets the same "-roaming" suffix, so it equals both the key read
						// above and the branch test in settingToggleListener.
						toggle.setTag(getString(resId)
								+ ((resId == R.string.settings_roaming_attachment || resId == R.string.settings_roaming_call) ? "-roaming"
								: ""));

						FrameLayout disableView = (FrameLayout) view
								.findViewById(R.id.viewDisable);
						// A roaming row is greyed out, its toggle disabled and the viewDisable
						// overlay shown while its mobile-data preference is false. Example: mobile
						// data for calls off makes the roaming call row disabled until that
						// preference is true again.
						if (resId == R.string.settings_roaming_attachment) {
							boolean isEnabled = PreferenceManager
									.getDefaultSharedPreferences(getActivity()).getBoolean(
											getString(R.string.settings_connection_attachment),
											true);
							if (!isEnabled) {
								mainText.setTextColor(getResources().getColor(
										R.color.settings_divider_text_color));

								toggle.setEnabled(false);
								disableView.setVisibility(View.VISIBLE);
							} else {
								mainText.setTextColor(getResources()
										.getColor(R.color.black));

								toggle.setEnabled(true);
								disableView.setVisibility(View.GONE);
							}
						}
						else if (resId == R.string.settings_roaming_call) {
							boolean isEnabled = PreferenceManager
									.getDefaultSharedPreferences(getActivity()).getBoolean(
											getString(R.string.settings_connection_call),
											true);
							if (!isEnabled) {

								mainText.setTextColor(getResources().getColor(
										R.color.settings_divider_text_color));
								toggle.setEnabled(false);
								disableView.setVisibility(View.VISIBLE);
							} else {
								mainText.setTextColor(getResources()
										.getColor(R.color.black));
								toggle.setEnabled(true);
								disableView.setVisibility(View.GONE);
							}
						}
					}
					break;
				case R.string.settings_blocklist:
					view.findViewById(R.id.dividerTop).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.dividerText)).setText("BLOCKAGE");
					break;
				case R.string.settings_block_incoming_message:
					view.findViewById(R.id.dividerTop).setVisibility(View.GONE);
					// Block rows are bound only for a logged-in service; otherwise the toggle
					// keeps its layout default and gets no listener or tag.
					if (toggle != null && HKBUService.getInstance() != null && HKBUService.getInstance().isLoggedIn()) {
						ArrayList<BlockedContact> blocklist = HKBUService.getInstance().userData.privacyRules;
						boolean blocked = false;
						if (blocklist != null && blocklist.size() > 0) {
							for (BlockedContact blockedItem : blocklist) {
								// A row counts as blocked when any rule names the wildcard sender
								// for the user's domain with a matching type or All, so an All
								// rule checks both rows.
								if (blockedItem.name.equals("*@" + HKBUService.getInstance().userData.settings.domain)
										&& (blockedItem.type == BlockedContact.BlockType.IM || blockedItem.type == BlockedContact.BlockType.All)) {
									blocked = true;
									break;
								}
							}
						}

						toggle.setChecked(blocked);

						toggle.setTag("tag:block:message");
						toggle.setOnCheckedChangeListener(blockToggleListener);
					}
					break;
				case R.string.settings_block_incoming_call:
					view.findViewById(R.id.dividerTop).setVisibility(View.GONE);
					if (toggle != null && HKBUService.getInstance() != null && HKBUService.getInstance().isLoggedIn()) {
						ArrayList<BlockedContact> blocklist = HKBUService.getInstance().userData.privacyRules;
						boolean blocked = false;
						if (blocklist != null && blocklist.size() > 0) {
							for (BlockedContact blockedItem : blocklist) {
								if (blockedItem.name.equals("*@" + HKBUService.getInstance().userData.settings.domain)
										&& (blockedItem.type == BlockedContact.BlockType.Call || blockedItem.type == BlockedContact.BlockType.All)) {
									blocked = true;
									break;
								}
							}
						}

						toggle.setChecked(blocked);
						toggle.setTag("tag:block:call");
						toggle.setOnCheckedChangeListener(blockToggleListener);
					}
					break;
				case R.string.menu_about:
					view.findViewById(R.id.dividerTop).setVisibility(View.GONE);
					break;
				case R.string.settings_status_messaging:
				case R.string.settings_status_call:
					view.findViewById(R.id.dividerTop).setVisibility(
							resId == R.string.settings_status_messaging ? View.VISIBLE
									: View.GONE);
					TextView leftText = (TextView) view.findViewById(R.id.textLeft);
					TextView rightText = (TextView) view.findViewById(R.id.textRight);
					if (leftText != null) {
						leftText.setText(getString(resId));
					}

					if (rightText != null) {
						if (resId == R.string.settings_status_messaging) {
							// The messaging status text and its colour both come from
							// PresenceManager: normal colour when connected, red otherwise.
							int textColor = PresenceManager
									.getInstance(getActivity()).isConnected() ? getResources()
									.getColor(R.color.dialer_text_color) : getResources()
									.getColor(R.color.not_connected_red);
							rightText.setText(PresenceManager
									.getInstance(getActivity()).getStatusText().toString());
							rightText.setTextColor(textColor);
						} else {

							// The call status shows "unknown" without a core or default proxy, the
							// DID number once registration is OK, and "not registered" in any
							// other state.
							if (LinphoneManager.getCore() == null
									|| LinphoneManager.getCore().getDefaultProxyConfig() == null) {
								rightText.setText(getString(R.string.unknown));
								rightText.setTextColor(getResources().getColor(R.color.not_connected_red));
							} else {
								LinphoneProxyConfig lpc = LinphoneManager.getCore().getDefaultProxyConfig();
								if (lpc != null) {
									if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationOk) {
										rightText.setText(HKBUService.getInstance().didNumber);
										rightText.setTextColor(getResources().getColor(
												R.color.dialer_text_color));
									} else {
										rightText.setText(getString(R.string.not_registered));
										rightText.setTextColor(getResources().getColor(
												R.color.not_connected_red));
									}
								}
							}
						}
					}
					break;
				default:
					break;
			}

			// In dual-panel mode, drawing the selected row repaints the whole visible list through
			// highlightItem.
			if (LinphoneActivity.getInstance()
					.isDualPanel()) {
				if (position == selectedIndex) {
					highlightItem(settingsList, selectedIndex);
				}
			}

			return view;
		}
	}

	class XmppStateReceiver extends BroadcastReceiver {

		private XmppStateReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent arg1) {
			String action = arg1.getAction();

			// Only the XMPP state action is handled; redrawing updates the messaging status row
			// from PresenceManager.
			if (action.equals("xmppStateResult")) {
				getAdapter().notifyDataSetChanged();
			}
		}
	}

	// Image chooser
	private void showImageOptions() {
		// Any failure while building or showing the options dialog is only printed, so the tap has
		// no effect.
		try {
			new Builder(getActivity()).setItems(getResources().getStringArray(R.array.image_options), imageOptionsListener).create().show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private OnClickListener imageOptionsListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Option index 1 takes a photo; every other option uses request code 291.
			int rId = 291;
			if (which == 1) {
				rId = ImageChooser.TAKE_PHOTO;
			}

			imageChooser = new ImageChooser(SettingsFragment.this, rId, "myfolder", true);
			imageChooser.setImageChooserListener(imageListener);
			try {
				// The chooser is given to the activity only after choose returns; if choose
				// throws, the activity does not get it.
				imageChooser.choose();
				((LinphoneActivity) getActivity()).setImageChooser(imageChooser);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	ImageChooserListener imageListener = new ImageChooserListener() {
		@Override
		public void onImageChosen(final AvatarSource avatar) {
			// The chosen image is passed on through the UI thread, so the upload task is created
			// and started there.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AvatarUploadTask avatarUploadTask = new AvatarUploadTask(SettingsFragment.this, avatar,
							"image/jpeg", false,
							HKBUService.getInstance().getSsoId());

					avatarUploadTask.execute();

				}
			});
		}

		@Override
		public void onError(String message) {
			FileLog.error("ImageChooserListener", "Error: " + message);
		}
	};
}
