/*
 * Fields only, all package-private with no accessors, so classes in this package fill and read
 * them directly; strings start empty, not null.
 */
package np.com.softwel.kura_csm;

/**
 * Holder for one event_recording row. Coordinates default to 0.0.
 */
public class EventsRecordingModel {

    int id = 0;
    String district = "";
    String roadLink = "";
    String roadCode = "";
    String riverName = "";
    double latitude = 0.0;
    double longitude = 0.0;
    String division = "";
    String event = "";
    String remarks = "";
    String observations = "";
    String msgPriority = "";
    String formId = "";
    String date = "";
    String uuid = "";
}
