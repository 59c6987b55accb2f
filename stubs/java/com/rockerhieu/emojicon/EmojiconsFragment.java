// Stand-in for the emojicon library's emoji panel (com.rockerhieu.emojicon.EmojiconsFragment, not served by Maven Central).
package com.rockerhieu.emojicon;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.Emojicon;
import unnamed.EmojiconFragmentHelper;

/**
 * The emoji panel: a grid of emoji and a backspace key. A picked emoji goes to the activity
 * through EmojiconFragmentHelper.OnEmojiconClickListener, the backspace key through
 * OnEmojiconBackspaceClickedListener; the activity then calls input() or backspace() on its field.
 */
public class EmojiconsFragment extends Fragment {

    /** The emoji the panel offers: the emoticons block U+1F600..U+1F64F. */
    public static final Emojicon[] EMOJIS = new Emojicon[0x1F64F - 0x1F600 + 1];

    static {
        // Only this one block, with no category tabs or recents, where the library's panel pages
        // through several categories.
        for (int i = 0; i < EMOJIS.length; i++) {
            EMOJIS[i] = Emojicon.fromCodePoint(0x1F600 + i);
        }
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    private GridView grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);

        Button backspace = new Button(context);
        backspace.setText("\u232b");
        // A plain click, where the library's backspace key also repeats while held.
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OnEmojiconBackspaceClickedListener) {
                    ((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
                }
            }
        });
        panel.addView(backspace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        grid = new GridView(context);
        grid.setNumColumns(8);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return EMOJIS.length;
            }

            @Override
            public Object getItem(int position) {
                return EMOJIS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(24);
                cell.setText(EMOJIS[position].getEmoji());
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEmojiconClicked(EMOJIS[position]);
            }
        });
        panel.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return panel;
    }

    /** Hands a picked emoji to the activity, as a tap on its grid cell does. */
    public void onEmojiconClicked(Emojicon emojicon) {
        if (getActivity() instanceof EmojiconFragmentHelper.OnEmojiconClickListener) {
            ((EmojiconFragmentHelper.OnEmojiconClickListener) getActivity()).onEmojiconClicked(emojicon);
        }
    }

    /** Puts the emoji into the field in place of its selection. */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0,
                    emojicon.getEmoji().length());
        }
    }

    /** Deletes the character (or emoji) before the cursor, as the delete key does. */
    public static void backspace(EditText editText) {
        if (editText == null) {
            return;
        }
        // Edits the text directly, stepping back one code point, where the library instead
        // dispatches a delete key event, so key listeners on the field get no event here.
        CharSequence text = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            start = end = text.length();
        }
        if (start != end) {
            editText.getText().delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            editText.getText().delete(Character.offsetByCodePoints(text, start, -1), start);
        }
    }
}
