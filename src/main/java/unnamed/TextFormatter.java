/*
 * Static helpers that turn sizes, dates, digests and contacts into display strings. The name
 * helpers fall back step by step, from the stored room or vCard in HKBUService and ChatDatabase to
 * plain jid forms, so callers always get some label.
 */
package unnamed;

import android.util.Log;

import com.welsanor.hkbu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.linphone.HKBUService;

public class TextFormatter {

    public static String formatFileSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit)
            return size + " B";
        // The exponent is the whole number of units the size holds. For example, 1536 with si
        // false gives a log base 1024 of about 1.06, so exp is 1.
        int exp = (int) (Math.log(size) / Math.log(unit));
        // With exp 1 and si false, this picks "K" and adds "i". The size becomes 1536/1024, which
        // formats as "1.50 KiB" in the default locale.
        String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        return String.format("%s %sB", formatter.format(size / Math.pow(unit, exp)), pre);
    }

    public static String getNotificationText(MessageItem mi, String theNotificationText) {
        if (mi != null) {
            String notificationText = theNotificationText;
            // Any existing text counts as an earlier notification, so it is replaced with a count
            // that is one higher.
            if (ValueChecks.isNotEmpty(theNotificationText)) {
                try {
                    String[] details = theNotificationText.split(" ");
                    String str = details[0];
                    int unreadCount = 1;
                    try {
                        // A first word that is not a number keeps the default of 1, so the count
                        // becomes 2. For example, "3 new" becomes 4.
                        unreadCount = Integer.parseInt(str);
                    } catch (Throwable e) {
                    }
                    unreadCount++;
                    notificationText = String.format(HKBUService
                            .getStringResource(R.string.message_multiple_notification), unreadCount);
                    return notificationText;
                } catch (Throwable e) {
                    notificationText = null;
                }
            }
            // This is reached when no earlier text was given, or when the step above failed and
            // set the text to null. It names the group when the sender jid matches a room, and the
            // contact otherwise.
            if (ValueChecks.isEmpty(notificationText)) {
                ChatRoom cr = HKBUService.getInstance().findRoom(mi.fromJid);
                String name = (cr != null) ? TextFormatter.getGroupName(cr) : TextFormatter
                        .getContactName(mi.fromJid);
                notificationText = String.format(HKBUService
                        .getStringResource(R.string.message_single_notification), name);
            }
            return notificationText;
        }
        return theNotificationText;
    }


    // ==================================================
    // Date Format Methods
    // ==================================================
    public static CharSequence formatDateTime(Date date) {
        if (date != null) {
            // Each call makes its own formatter, because SimpleDateFormat instances are not safe
            // to share across threads. The output uses the default locale and time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            return format.format(date);
        }
        return null;
    }

    public static CharSequence formatDate(Date date) {
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
            return format.format(date);
        }
        return null;
    }

    public static CharSequence formatTime12(Date date) {
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
            return format.format(date);
        }
        return null;
    }

    public static CharSequence formatTime24(Date date) {
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            return format.format(date);
        }
        return null;
    }

    public static CharSequence formatDayKey(long time) {
        String dayKey = null;
        // A time of zero or less returns null. Other times give an eight-digit day key such as
        // 20240131, which sorts as a string in date order.
        if (time > 0) {
            Date date = new Date(time);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            dayKey = format.format(date);
        }
        return dayKey;
    }


    // ==================================================
    // String encode methods
    // ==================================================
    public static String md5(String message) {
        String md5String = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The bytes come from the platform default charset. A null message throws an uncaught
            // exception.
            byte[] d = digest.digest(message.getBytes());
            StringBuffer ret = new StringBuffer();
            for (int i = 0; i < d.length; ++i) {
                // Setting bit 8 makes the hex string always three digits, so substring(1, 3) keeps
                // a leading zero. For example, 0x0a becomes "10a", which gives "0a".
                int b = (0xFF & d[i]) | 0x100;
                String s = Integer.toHexString(b);
                ret.append(s.substring(1, 3));
            }
            md5String = ret.toString();
        } catch (NoSuchAlgorithmException ex) {
            md5String = null;
        }
        return md5String;
    }

    public static String urlEncode(String url) {
        String encoded = url;
        try {
            // This does form encoding, so spaces become "+". UTF-8 is always supported, so the
            // fallback to the raw input is not expected to run.
            encoded = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {

        }
        return encoded;
    }


    // ==================================================
    // Special Name Methods
    // ==================================================
    public static String getGroupName(ChatRoom cr) {
        String name = null;
        if (cr != null) {
            Log.e("TextFormatterGetAppropriateGroupName", "cr.roomName is " + cr.roomName + " cr.jids is " + cr.participants);
            // The service's copy of the room, looked up by id, wins over the one passed in, so a
            // rename stored there is shown.
            ChatRoom realcr = HKBUService.getInstance().findRoom(cr.roomId);
            cr = (realcr != null) ? realcr : cr;
            if (ValueChecks.isNotEmpty(cr.roomName)) {
                name = cr.roomName;
            } else if (ValueChecks.hasItems(cr.participants)) {
                StringBuilder nameBuilder = new StringBuilder("");
                for (int i = 0; i < cr.participants.size(); i++) {
                    VCardContact contact = cr.participants.get(i);
                    nameBuilder.append((i > 0 ? ", " : "") + getMemberName(contact));
                }
                name = nameBuilder.toString();
            } else {
                name = cr.roomId;
            }
        }
        return name;
    }

    public static String getContactName(String jid) {
        if (HKBUService.getInstance() != null) {
            // The stored vCard is used only while the service instance exists. Otherwise, or when
            // no vCard is found, the jid is formatted instead.
            VCardContact other = ChatDatabase.getInstance(HKBUService.getInstance()).getVCard(jid);

            VCard vcard1 = other == null ? null : other.vcard;

            if (vcard1 != null) {
                return getVcardName(vcard1);
            }
        }

        if (jid != null && jid.length() > 0) {
            return JidUtils.toDisplayName(jid);
        }

        // A null or empty jid gives an empty string, never null.
        return "";
    }

    public static String getVcardName(VCard vcard) {
        if (vcard != null) {
            if (ValueChecks.isNotEmpty(vcard.getNickName())) {
                return vcard.getNickName();
            } else {
                String fullname = "";
                if (ValueChecks.isNotEmpty(vcard.getFirstName())) {
                    fullname = vcard.getFirstName();
                }

                if (ValueChecks.isNotEmpty(vcard.getLastName())) {
                    // A last name with no first name leaves a leading space, which trim() removes
                    // below.
                    fullname = fullname + " " + vcard.getLastName();
                }

                if (ValueChecks.isNotEmpty(fullname.trim())) {
                    return fullname.trim();
                }

                if (ValueChecks.isNotEmpty(vcard.getJabberId())) {
                    return JidUtils.toDisplayName(vcard.getJabberId());
                }

                // This is reached only when the jabber id is null or empty, so that value is
                // returned as it is.
                return vcard.getJabberId();
            }
        }
        return null;
    }

    public static String getMemberName(VCardContact other) {
        // Uses the vCard name when a vCard is present, and the display name when it is not. A null
        // contact gives null.
        return other != null ? (other.vcard != null ? TextFormatter.getVcardName(other.vcard) : other.displayName) : null;
    }
}
