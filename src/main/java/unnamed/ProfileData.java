/*
 * Holds a server, extension and pin for one profile. The no-argument constructor leaves all three
 * null and keeps profileId at "-1".
 */
package unnamed;

/**
 * One stored SIP login profile of ProfileDatabase. profileId "-1" marks a profile not stored yet.
 */
public class ProfileData {

    public String profileId = "-1";
    public String server;
    public String extension;
    public String pin;

    public ProfileData() {
    }

    public ProfileData(String server, String extension, String pin) {
        this.server = server;
        this.extension = extension;
        this.pin = pin;
    }
}
