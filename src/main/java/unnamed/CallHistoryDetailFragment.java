/*
 * Shows one call-history entry: the name or formatted number, the address, the call direction,
 * time, date and an avatar. onCreateView reads the entry from the fragment arguments, finds and
 * styles the views, then hands them to bindCallInfo. updateContact rebinds those same views with
 * another entry, so it needs onCreateView to have run first. onResume tells LinphoneActivity that
 * this screen is showing, and onClick sends dial-back and add-to-contacts to that activity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.ui.AvatarWithShadow;

public class CallHistoryDetailFragment extends Fragment implements View.OnClickListener{
    private AvatarWithShadow avatar;
	private String sipUri;
	private String displayName;
	private String pictureUri;
	private View rootView;
	private TextView nameView;
	private TextView addressView;
	private TextView directionView;
	private TextView timeView;
	private TextView dateView;
	
	private Typeface regularFont;
	
	public  ImageView dialButton;
	public  ImageView chatButton;
	public  Button addButton;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		
        // Expects an arguments bundle with SipUri, DisplayName, PictureUri, CallStatus, CallTime
        // and CallDate.
        sipUri = getArguments().getString("SipUri");
        
        regularFont = Typeface.createFromAsset(getResources().getAssets(), "myriad_pro_regular.otf");
          
        displayName = getArguments().getString("DisplayName");
        pictureUri = getArguments().getString("PictureUri");
        String status = getArguments().getString("CallStatus");
        String time = getArguments().getString("CallTime");
        String date = getArguments().getString("CallDate");
        getArguments().getBoolean("isAdded");
        
        
        rootView = inflater.inflate(R.layout.history_detail, container, false);
        
        avatar = (AvatarWithShadow) rootView.findViewById(R.id.contactPicture);
        
        dialButton = (ImageView) rootView.findViewById(R.id.dialBack);
        dialButton.setOnClickListener(this);
        
        chatButton = (ImageView) rootView.findViewById(R.id.chat);
        chatButton.setOnClickListener(this);
        
        // The chat row and the add button start hidden, and only updateContact can make the add
        // button visible again.
        rootView.findViewById(R.id.chatRow).setVisibility(View.GONE);
        
        addButton = (Button)rootView.findViewById(R.id.addToContacts);
        addButton.setOnClickListener(this);
        
        addButton.setVisibility(View.GONE);
        
        nameView = (TextView)rootView.findViewById(R.id.contactName);
        nameView.setTypeface(regularFont);
        
        // When no display name came in and the resource flag is set, a SIP address falls back to
        // its username part.
        if(displayName == null && getResources().getBoolean(R.bool.only_display_username_if_unknown)
                &&  CallUtils.isSipAddress(sipUri))
            displayName = CallUtils.getUsername(sipUri);
        
        addressView = (TextView)rootView.findViewById(R.id.contactAddress);
        addressView.setTypeface(regularFont);
          
        directionView = (TextView) rootView.findViewById(R.id.callDirection);
        directionView.setTypeface(regularFont);
        
        timeView = (TextView) rootView.findViewById(R.id.time);
        timeView.setTypeface(regularFont);
        
        dateView = (TextView) rootView.findViewById(R.id.date);
        dateView.setTypeface(regularFont);
  
        bindCallInfo(status, time, date);
        
        return rootView;
    }
	
	/**
	 * Fills the text views from the current fields and the given status, time and date, then picks
	 * an avatar. Both the name and the address are URL-decoded as UTF-8 before they are shown.
	 */
	private void bindCallInfo(String status, String time, String date)
	{
	    
	    // With no usable name, the username is shown instead: its spaces are stripped, it is
	    // formatted as a phone number, and hyphens become spaces. For example, a formatted
	    // "1-234-5678" becomes "1 234 5678".
	    if(displayName == null || displayName.equals("")) {
	    	try {
				nameView.setText(URLDecoder.decode(PhoneNumberUtils.formatNumber(CallUtils.getUsername(sipUri).replaceAll(" ", "")).replaceAll("-", " "), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        
	    }
	    else {
			try {
				nameView.setText(URLDecoder.decode(displayName, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	    
	    // Formats the same username without stripping spaces or decoding. When the result matches
	    // the shown name, the address line would only repeat it, so the address is hidden.
	    String checkSame = PhoneNumberUtils.formatNumber(CallUtils.getUsername(sipUri)).replaceAll("-"," ");

	    if (checkSame.equals(nameView.getText().toString())) {
            addressView.setVisibility(View.GONE);
        } else {
            addressView.setVisibility(View.VISIBLE);
            try {
				addressView.setText(URLDecoder.decode(checkSame, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
	        
	    directionView.setText(status + " Call");
	        
	    // A missing time shows as blank instead of "null".
	    timeView.setText(time == null ? "" : time);
	        
	    // The date must be a string of epoch milliseconds. formatDate parses it with
	    // Long.parseLong, so a null or non-numeric value throws NumberFormatException.
	    dateView.setText(formatDate(date));
	        
	        
	    this.directionView.setTextColor(Color.WHITE);
	    this.timeView.setTextColor(Color.WHITE);
	    this.dateView.setTextColor(Color.WHITE);

        // Looks up an ssoid in this order: by the shown name, then the shown name as a phone
        // number, then the formatted number. An empty string means no match, and the first
        // non-empty result wins.
        ContactDatabase contactDatabase = ContactDatabase.getInstance(getActivity());
        String userId = HKBUService.getInstance().session.getAccountId();
		String ssoid = contactDatabase.getSsoidByName(
				userId,
				nameView.getText().toString());
		if(ssoid.equals("")){
			ssoid = contactDatabase.getSsoidByTel(userId,nameView.getText().toString());
		}
		if(ssoid.equals("")){
			ssoid = contactDatabase.getSsoidByTel(userId, checkSame);
		}
		if(ssoid.equals("")){
			// With no match, the default incoming-call avatar is shown. Otherwise the avatar is
			// loaded for the full address of the ssoid, with that same drawable as placeholder.
			avatar.getView().setImageResource(R.drawable.uchat_incomingcall_avatar);
		}else {
			AvatarLoader.loadAvatarWithPlaceholder(avatar.getView(), HKBUService.toFullAddress(ssoid),
					R.drawable.uchat_incomingcall_avatar, false);
		}
	}
	
	/**
	 * Applies the same username fallback as onCreateView, stores the new entry, and sets the add
	 * button from disableAdd before rebinding all views.
	 */
	public void updateContact(String sipUri, String displayName, String pictureUri, String status, String time, String date, boolean disableAdd)
	{
	    if(displayName == null && getResources().getBoolean(R.bool.only_display_username_if_unknown)
                &&  CallUtils.isSipAddress(sipUri))
            displayName = CallUtils.getUsername(sipUri);
	   
	    this.sipUri = sipUri;
        this.displayName = displayName;
        this.pictureUri = pictureUri;
        if(disableAdd)
            addButton.setVisibility(View.GONE);
        else
            addButton.setVisibility(View.VISIBLE);

        bindCallInfo(status, time, date);
	}
	
	/**
	 * Selects HISTORY_DETAIL only when a LinphoneActivity instance exists. The host is then cast
	 * to LinphoneActivity, so any other host throws ClassCastException.
	 */
	@Override
    public void onResume() {
        super.onResume();
        
        if(LinphoneActivity.isInstantiated()){
            LinphoneActivity.getInstance().selectScreen(AppScreen.HISTORY_DETAIL);
        }
        
        final LinphoneActivity activity = (LinphoneActivity) getActivity();
        activity.onHistoryDetailResumed();        
    }
	
	@Override
    public void onClick(View v) {
        int id = v.getId();
        
        switch(id)
        {
            case R.id.dialBack:
                // A null picture URI is passed on as a null Uri, since Uri.parse is skipped for
                // it.
                LinphoneActivity.getInstance().callAddress(sipUri, displayName, pictureUri == null ? null : Uri.parse(pictureUri));
                break;
            case R.id.chat:
            	break;
            case R.id.addToContacts:
                LinphoneActivity.getInstance().addContact(sipUri);
                break;
        }
        
    }
	
	/**
	 * The output pattern comes from a string resource, so its layout follows the app's resources
	 * rather than the code.
	 */
	@SuppressLint("SimpleDateFormat") 
	private String formatDate(String sqlDate) {
		SimpleDateFormat myFormatter = 
			new SimpleDateFormat(getResources().getString(R.string.history_detail_date_format));

		Calendar callTime = Calendar.getInstance();
		callTime.setTimeInMillis(Long.parseLong(sqlDate));

		return myFormatter.format(callTime.getTime());
	}
}
