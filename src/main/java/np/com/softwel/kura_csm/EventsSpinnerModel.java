/*
 * Only event has a getter; id is reachable only within this package.
 */
package np.com.softwel.kura_csm;

/**
 * Holder for one events row, as listed in the event spinner.
 */
public class EventsSpinnerModel {

    int id = 0;
    String event = "";

    public String getEvent() {
        return event;
    }
}
