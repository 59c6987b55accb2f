/*
 * Holds one directory entry in ten plain string fields behind getters and setters, with no logic
 * beyond toString.
 */
package unnamed;

/**
 * A directory (phonebook) entry. The fields keep the names of a contact card, but hold the
 * directory's data: jid the SSO id, mobile the faculty/office, officeNumber the department unit
 * code, department the study programme, title the study year, company the study level or
 * position, avatarUrl the telephone, status the employee type ("STUDENT" or other) and email the
 * XMPP domain. Every field starts as "".
 */
public class UserProfile {

    /**
     * Setters store whatever they receive, including null, so the "" defaults hold only until a
     * setter overwrites them.
     */
    private String email = "";
    private String fullName = "";
    private String jid = "";
    private String mobile = "";
    private String officeNumber = "";
    private String department = "";
    private String title = "";
    private String company = "";
    private String avatarUrl = "";
    private String status = "";

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getOfficeNumber() {
        return officeNumber;
    }

    public void setOfficeNumber(String officeNumber) {
        this.officeNumber = officeNumber;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Shows the name and the SSO id held in jid, e.g. "Amy Chan (a123)". A null field prints
        // as "null".
        return fullName + " (" + jid + ")";
    }
}
