/*
 * Wraps a Smack VCard together with a selection flag, an avatar bitmap and directory fields.
 * loadFromJson replaces the vCard and fills the fields from a directory JSON object. equals and
 * hashCode follow the vCard's jabber id, so lists and sets match contacts by it. clone copies only
 * a subset of the state. ContactComparator orders contacts by the name plus a role text built from
 * the directory fields.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Comparator;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;

public class VCardContact {
    /**
     * May be null. equals and hashCode check for that, but clone does not.
     */
    public VCard vcard;
    public boolean selected = false;
    public Bitmap avatar;
    String displayName;
    String id;
    String createdAt;

    /**
     * These stay null until loadFromJson or a setter fills them, and the comparator then prints
     * them as "null".
     */
    private String employeeType;
    private String ssoId;
    private String deptUnitCode;
    private String studyProgramme;
    private String studyYear;
    private String facultyOffice;
    private String position;
    private String telephone;
    private String fullName;

    public VCard getVcard() {
        return vcard;
    }

    public String getEmployeeType() {
        return employeeType;
    }

    public void setEmployeeType(String employeeType) {
        this.employeeType = employeeType;
    }

    public String getSsoId() {
        return ssoId;
    }

    public void setSsoId(String ssoId) {
        this.ssoId = ssoId;
    }

    public String getDeptUnitCode() {
        return deptUnitCode;
    }

    public void setDeptUnitCode(String deptUnitCode) {
        this.deptUnitCode = deptUnitCode;
    }

    public String getStudyProgramme() {
        return studyProgramme;
    }

    public void setStudyProgramme(String studyProgramme) {
        this.studyProgramme = studyProgramme;
    }

    public String getStudyYear() {
        return studyYear;
    }

    public void setStudyYear(String studyYear) {
        this.studyYear = studyYear;
    }

    public String getFacultyOffice() {
        return facultyOffice;
    }

    public void setFacultyOffice(String facultyOffice) {
        this.facultyOffice = facultyOffice;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Built by hand rather than through super.clone. Only id, displayName, createdAt,
        // selected, the nickname, the jabber id and the avatar are copied, so the directory fields
        // and fullName stay null in the copy. vcard must be non-null here.
        VCardContact last = new VCardContact();
        last.id = id;
        last.displayName = displayName;
        last.createdAt = createdAt;
        last.selected = selected;
        VCard vCard = new VCard();
        vCard.setNickName(vcard.getNickName());
        vCard.setJabberId(vcard.getJabberId());
        last.vcard = vCard;
        // copy with true returns a mutable bitmap with its own pixels, so drawing on one avatar
        // leaves the other unchanged.
        last.avatar = avatar != null ? avatar.copy(avatar.getConfig(), true) : null;
        return last;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on the vCard jabber id. Contacts without one are never equal to
        // anything.
        return o instanceof VCardContact && ((VCardContact) o).vcard != null && ((VCardContact) o).vcard.getJabberId() != null ? ((VCardContact) o).vcard.getJabberId().equals(vcard != null ? vcard.getJabberId() : null) : false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the jabber id. It falls back to identity hash when there is
        // none.
        return vcard != null && vcard.getJabberId() != null ? vcard.getJabberId().hashCode() : super.hashCode();
    }

    /**
     * The vcard is always replaced. Each key is read on its own, so a missing key only leaves that
     * field as it was.
     */
    public void loadFromJson(JSONObject jsonObject, String userId) {
        vcard = new VCard();
        // userId becomes the jabber id, which is what equals and hashCode compare.
        vcard.setJabberId(userId);
        try {
            // fullName below is taken from the new VCard even if this read fails, unlike the later
            // fields, which keep their old values on failure.
            vcard.setNickName(jsonObject.getString("full_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // fullName mirrors the nickname taken from "full_name".
        this.fullName = vcard.getNickName();
        try {
            this.ssoId = jsonObject.getString("ssoid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.deptUnitCode = jsonObject.getString("dept_unit_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.studyProgramme = jsonObject.getString("sty_pgm");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.studyYear = jsonObject.getString("sty_year");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.facultyOffice = jsonObject.getString("faculty_office_resrch_cntr");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.telephone = jsonObject.getString("tel_no");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // position is never read from the JSON. Only setPosition changes it.
            this.employeeType = jsonObject.getString("employee_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts case-insensitively on the name plus a role suffix, e.g. "Amy - BBA, Yr 2" for a
     * student or "Ben - 123, CS" for staff.
     */
    public static class ContactComparator implements Comparator{

        @Override
        public int compare(Object o1, Object o2) {
            // Both arguments must be VCardContact instances, or the cast throws
            // ClassCastException.
            return compareByDisplay((VCardContact) o1, (VCardContact) o2);
        }

        public int compareByDisplay(VCardContact objA, VCardContact objB) {
            String fullInfoA = TextFormatter.getVcardName(objA.vcard);
            // Only the exact value "STUDENT" gets the programme and year suffix. Every other type
            // uses the ssoId and department.
            if("STUDENT".equals(objA.getEmployeeType())){// students
                // A null programme or year prints as "null", e.g. "Amy - null, Yr null".
                fullInfoA += " - " + objA.getStudyProgramme() + ", Yr " + objA.getStudyYear();
            }else{// staff
                fullInfoA += " - " + objA.getSsoId() + ", " + objA.getDeptUnitCode();
            }

            String fullInfoB = TextFormatter.getVcardName(objB.vcard);
            if("STUDENT".equals(objB.getEmployeeType())){// students
                fullInfoB += " - " + objB.getStudyProgramme() + ", Yr " + objB.getStudyYear();
            }else{// staff
                fullInfoB += " - " + objB.getSsoId() + ", " + objB.getDeptUnitCode();
            }

            // Texts equal apart from case, such as "amy - x" and "Amy - X", compare as 0.
            return fullInfoA.compareToIgnoreCase(fullInfoB);
        }
    }
}
