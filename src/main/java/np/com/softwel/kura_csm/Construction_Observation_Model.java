/*
 * Plain data holder with no logic: each getter returns one field and each setter overwrites it,
 * with no checks on range or null. Accessor names use underscored column-style names while the
 * fields are camelCase, so setCons_id writes consId and getLine_latitude_from reads
 * lineLatitudeFrom. All fields are package-private, so code in this package can also read and
 * write them without the accessors.
 */
package np.com.softwel.kura_csm;

/**
 * Holder for one construction_observation_detail row. Point and line coordinates and altitudes
 * default to 0.0; elevation is the point's altitude.
 */
public class Construction_Observation_Model {

    /**
     * Stays 0 until setCons_id is called.
     */
    int consId = 0;
    /**
     * Strings start empty rather than null, so an unset field reads back as "".
     */
    String formId = "";
    String constType = "";
    String location = "";
    String observationNotes = "";
    String qualityRating = "";
    /**
     * Point coordinates; 0.0 is also what an unset value reads as, so a real 0.0 cannot be told
     * apart from unset.
     */
    double pointLatitude = 0.0;
    double pointLongitude = 0.0;
    double elevation = 0.0;
    /**
     * Start of a line feature: latitude, longitude and altitude are kept as three separate fields.
     */
    double lineLatitudeFrom = 0.0;
    double lineLongitudeFrom = 0.0;
    double altitudeFrom = 0.0;
    /**
     * End of the line feature, matching the three "from" fields.
     */
    double lineLatitudeTo = 0.0;
    double lineLongitudeTo = 0.0;
    double altitudeTo = 0.0;
    String locationType = "";
    String roadCode = "";
    /**
     * Kept as text; no format is checked here.
     */
    String date = "";
    /**
     * Free text; nothing here generates or checks it.
     */
    String uuid = "";

    public int getCons_id() {
        return consId;
    }

    /**
     * Overwrites the id with no check for duplicates or negative values.
     */
    public void setCons_id(int cons_id) {
        this.consId = cons_id;
    }

    public String getForm_id() {
        return formId;
    }

    public void setForm_id(String form_id) {
        this.formId = form_id;
    }

    public String getConst_type() {
        return constType;
    }

    public void setConst_type(String const_type) {
        this.constType = const_type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getObservation_notes() {
        return observationNotes;
    }

    public void setObservation_notes(String observation_notes) {
        this.observationNotes = observation_notes;
    }

    public String getQuality_rating() {
        return qualityRating;
    }

    public void setQuality_rating(String quality_rating) {
        this.qualityRating = quality_rating;
    }

    public double getPoint_latitude() {
        return pointLatitude;
    }

    public void setPoint_latitude(double point_latitude) {
        this.pointLatitude = point_latitude;
    }

    public double getPoint_longitude() {
        return pointLongitude;
    }

    public void setPoint_longitude(double point_longitude) {
        this.pointLongitude = point_longitude;
    }

    public double getElevation() {
        return elevation;
    }

    /**
     * Sets the same field that getElevation returns; there is no separate point altitude field.
     */
    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public double getLine_latitude_from() {
        return lineLatitudeFrom;
    }

    public void setLine_latitude_from(double line_latitude_from) {
        this.lineLatitudeFrom = line_latitude_from;
    }

    public double getLine_longitude_from() {
        return lineLongitudeFrom;
    }

    public void setLine_longitude_from(double line_longitude_from) {
        this.lineLongitudeFrom = line_longitude_from;
    }

    public double getAltitude_from() {
        return altitudeFrom;
    }

    public void setAltitude_from(double altitude_from) {
        this.altitudeFrom = altitude_from;
    }

    public double getLine_latitude_to() {
        return lineLatitudeTo;
    }

    public void setLine_latitude_to(double line_latitude_to) {
        this.lineLatitudeTo = line_latitude_to;
    }

    public double getLine_longitude_to() {
        return lineLongitudeTo;
    }

    public void setLine_longitude_to(double line_longitude_to) {
        this.lineLongitudeTo = line_longitude_to;
    }

    public double getAltitude_to() {
        return altitudeTo;
    }

    public void setAltitude_to(double altitude_to) {
        this.altitudeTo = altitude_to;
    }

    public String getLocation_type() {
        return locationType;
    }

    public void setLocation_type(String location_type) {
        this.locationType = location_type;
    }

    public String getRoad_code() {
        return roadCode;
    }

    public void setRoad_code(String road_code) {
        this.roadCode = road_code;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
