/*
 * Shows the profile of the contact named by the detailsFor intent extra and lets the user add or
 * remove IM, call and all-traffic block rules for that contact. onCreate fills the name, heading
 * and formatted jid and loads the stored vCard; onResume starts the service session and loads a
 * 50dp avatar. updateBlockButtons looks up the three rules from the service's user data and
 * switches the three text views between block and unblock listeners. Those listeners pass a new
 * request or the existing rule, together with this activity, to CreateBlocklistTask or
 * RemoveBlocklistTask.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import org.linphone.HKBUService;

import unnamed.AvatarLoader;
import unnamed.BlockedContact;
import unnamed.ChatDatabase;
import unnamed.VCardContact;
import unnamed.CreateBlocklistTask;
import unnamed.JidUtils;
import unnamed.RemoveBlocklistTask;
import unnamed.TextFormatter;

public class ChatProfileActivity extends Activity {

    public ImageView contactPicture;
    private TextView nameText;
    private TextView statusText;
    private TextView jidText;
    /**
     * The contact's id from the detailsFor extra; it names the blocked party in requests and keys
     * the rule lookups.
     */
    String contactId;
    VCardContact contactInfo;

    private TextView headingText;

    View backButton;
    public View loadingView;
    private TextView blockChatText;
    private TextView blockCallText;
    private TextView blockAllText;
    /**
     * Rules found by updateBlockButtons, null when the contact has no rule of that type; the
     * unblock listeners pass these to RemoveBlocklistTask.
     */
    BlockedContact imBlock;
    BlockedContact callBlock;
    BlockedContact allBlock;
    /**
     * Closes the dialog whichever button was pressed.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Each block listener builds a fresh request and sets its type before executing the task.
     */
    View.OnClickListener blockCallClick = new View.OnClickListener() {

        public void onClick(View v) {
            BlockedContact req = createBlockRequest();
            req.type = BlockedContact.BlockType.Call;
            new CreateBlocklistTask(req, ChatProfileActivity.this).execute();

        }
    };

    /**
     * Attached only while callBlock is non-null, so the task receives the rule found by the latest
     * updateBlockButtons call.
     */
    View.OnClickListener unblockCallClick = new View.OnClickListener() {

        public void onClick(View v) {
            new RemoveBlocklistTask(callBlock, ChatProfileActivity.this).execute();
        }
    };

    View.OnClickListener blockImClick = new View.OnClickListener() {

        public void onClick(View v) {
            BlockedContact req = createBlockRequest();
            req.type = BlockedContact.BlockType.IM;
            new CreateBlocklistTask(req, ChatProfileActivity.this).execute();

        }
    };

    View.OnClickListener unblockImClick = new View.OnClickListener() {

        public void onClick(View v) {
            new RemoveBlocklistTask(imBlock, ChatProfileActivity.this).execute();
        }
    };

    View.OnClickListener blockAllClick = new View.OnClickListener() {

        public void onClick(View v) {
            BlockedContact req = createBlockRequest();
            req.type = BlockedContact.BlockType.All;
            new CreateBlocklistTask(req, ChatProfileActivity.this).execute();

        }
    };

    View.OnClickListener unblockAllClick = new View.OnClickListener() {

        public void onClick(View v) {
            new RemoveBlocklistTask(allBlock, ChatProfileActivity.this).execute();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume, including the first one after onCreate.
        HKBUService.getInstance().session.start();

        float dips = 50;
        // Converts 50dp to pixels for the current screen, for example 100px at a density of 2.0.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dips, getResources().getDisplayMetrics());

        AvatarLoader.loadAvatarWithSize(contactPicture, contactId, px, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_profile_page);

        Intent i = getIntent();

        // Null when the extra is missing, as getStringExtra returns null for an absent key.
        contactId = i.getStringExtra("detailsFor");
        loadingView = findViewById(R.id.loading_view);
        Log.e("ChatProfileActivityOnCreate", "contactId is " + contactId);

        headingText = ((TextView) findViewById(R.id.windowHeading));
        blockChatText = ((TextView) findViewById(R.id.block_chat));
        blockCallText = ((TextView) findViewById(R.id.block_call));
        blockAllText = ((TextView) findViewById(R.id.block_all));

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatProfileActivity.this.finish();
            }
        });

        // Must follow the three findViewById calls above, since it writes to those views.
        this.updateBlockButtons();

        contactPicture = ((ImageView) findViewById(R.id.contactPicture));
        // Placeholder shown until onResume loads the avatar.
        contactPicture.setImageResource(R.drawable.hkbu_icon_05);

        nameText = ((TextView) findViewById(R.id.name));
        statusText = ((TextView) findViewById(R.id.status));
        jidText = ((TextView) findViewById(R.id.jid));

        nameText.setText(TextFormatter.getContactName(contactId));
        headingText.setText(TextFormatter.getContactName(contactId));
        jidText.setText(JidUtils.formatJid(contactId));

        contactInfo = ChatDatabase.getInstance(this).getVCard(contactId);
    }

    public void updateBlockButtons() {
        imBlock = HKBUService.getInstance().userData.findRule(contactId, BlockedContact.BlockType.IM);
        callBlock = HKBUService.getInstance().userData.findRule(contactId, BlockedContact.BlockType.Call);
        allBlock = HKBUService.getInstance().userData.findRule(contactId, BlockedContact.BlockType.All);

        // Resets every button to its block state first, so repeated calls after a rule changes
        // start from the default layout.
        blockChatText.setText(R.string.block_im);
        blockCallText.setText(R.string.block_call);
        blockAllText.setText(R.string.block_all);

        blockChatText.setOnClickListener(blockImClick);
        blockCallText.setOnClickListener(blockCallClick);
        blockAllText.setOnClickListener(blockAllClick);

        blockChatText.setVisibility(View.VISIBLE);
        blockCallText.setVisibility(View.VISIBLE);
        blockAllText.setVisibility(View.VISIBLE);

        // An IM or call rule hides the block-all button; for example, with only an IM rule the
        // screen shows unblock IM and block call.
        if (imBlock != null) {
            blockChatText.setOnClickListener(unblockImClick);
            blockChatText.setText(R.string.unblock_im);
            blockAllText.setVisibility(View.GONE);
        }
        if (callBlock != null) {
            blockCallText.setText(R.string.unblock_call);
            blockCallText.setOnClickListener(unblockCallClick);
            blockAllText.setVisibility(View.GONE);
        }

        // a block on everything hides the single IM and call buttons
        if (allBlock != null) {

            blockChatText.setVisibility(View.GONE);
            blockCallText.setVisibility(View.GONE);

            // Runs last so it overrides the GONE set by the IM or call branches; with both IM and
            // all rules present, only unblock all is shown.
            blockAllText.setVisibility(View.VISIBLE);
            blockAllText.setOnClickListener(unblockAllClick);
            blockAllText.setText(R.string.unblock_all);
        }
    }

    /**
     * name holds the contact being blocked and jid holds HKBUService.getBareJid(). The caller sets type
     * before running the task.
     */
    BlockedContact createBlockRequest() {
        BlockedContact request = new BlockedContact();
        request.name = contactId;
        request.jid = HKBUService.getBareJid();
        return request;
    }

}
