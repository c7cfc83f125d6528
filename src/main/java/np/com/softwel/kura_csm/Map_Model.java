/*
 * Holds one map point: an integer id, latitude and longitude as doubles, and a bridge code string,
 * defaulting to zero or empty until set.
 */
package np.com.softwel.kura_csm;

public class Map_Model {

    /**
     * Fields are package-private, so same-package code can read or write them directly, bypassing
     * these accessors.
     */
    int id = 0;
    double latitude = 0.0;
    double longitude = 0.0;
    String bridgeCode = "";

    public String getBridge_code() {
        return bridgeCode;
    }

    public void setBridge_code(String bridge_code) {
        this.bridgeCode = bridge_code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude (double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
