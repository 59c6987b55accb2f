/*
 * Holds three booleans. Primary and secondary are set once in the constructor and can only be
 * read, while toggle can also be changed later through its setter.
 */
package unnamed;

public class FlagSet {

    /**
     * The false initialisers are always overwritten by the constructor.
     */
    private boolean secondaryFlag = false;
    private boolean primaryFlag = false;
    private boolean toggleFlag;

    public FlagSet(boolean primaryFlag, boolean secondaryFlag, boolean toggleFlag) {
        this.primaryFlag = primaryFlag;
        this.secondaryFlag = secondaryFlag;
        this.toggleFlag = toggleFlag;
    }

    public boolean getSecondaryFlag() {
        return secondaryFlag;
    }

    public boolean getToggleFlag() {
        return toggleFlag;
    }

    public void setToggleFlag(boolean toggleFlag) {
        this.toggleFlag = toggleFlag;
    }

    public boolean getPrimaryFlag() {
        return primaryFlag;
    }
}
