/*
 * Maps state names to the three SharingState values, ignoring case, so "ACCEPTED" gives Accepted;
 * null or any other string gives null, which callers must handle.
 */
package unnamed;

public class ScreenSharingStates {

    public enum SharingState {
        Streaming,Accepted, Rejected;
    }

    public static SharingState parseState (String state) {
        if (state != null){
            if (state.equalsIgnoreCase(SharingState.Streaming.name()))
                return SharingState.Streaming;
            else if (state.equalsIgnoreCase(SharingState.Accepted.name())){
                return SharingState.Accepted;
            }
            else if (state.equalsIgnoreCase(SharingState.Rejected.name())){
                return SharingState.Rejected;
            }
        }
        return null;
    }
}
