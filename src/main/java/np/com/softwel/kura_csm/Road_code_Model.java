/*
 * Read-only from outside the package: getters for road code, road name and dyear, none for id or
 * dcode, and no setters.
 */
package np.com.softwel.kura_csm;

/**
 * Holder for one road_code row: road code, road name, dyear and district code. The lookups fill
 * only the columns they select, leaving the other fields empty.
 */
public class Road_code_Model {

    int id = 0;
    String roadCode = "";
    String roadName = "";
    String dyear = "";
    String dcode = "";

    public String getRoad_code() {
        return roadCode;
    }

    public String getRoad_name() {
        return roadName;
    }

    public String getDyear() {
        return dyear;
    }
}
