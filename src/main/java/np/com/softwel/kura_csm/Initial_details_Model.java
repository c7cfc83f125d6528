package np.com.softwel.kura_csm;

/**
 * Header record of one survey form. Strings default to empty and the flags to false, so getters
 * return null only if a setter was given null. Initial_details stores the project code in
 * road_code and the project name in road_name.
 */
public class Initial_details_Model {
    int id = 0;
    String road_code = "";
    String date = "";
    String observer_name="";
    String designation="";
    String form_id = "";
    String road_name = "";
    String username = "";
    String district = "";
    String dyear = "";
    /**
     * This is a boxed Boolean, so it can hold null when a setter passes null.
     */
    Boolean istestdata = false;


    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRoad_code() {
        return road_code;
    }

    public void setRoad_code(String road_code) {
        this.road_code = road_code;
    }

    public String getDyear() {
        return dyear;
    }

    public void setDyear(String dyear) {
        this.dyear = dyear;
    }

    public String getRoad_name() {
        return road_name;
    }

    public void setRoad_name(String road_name) {
        this.road_name = road_name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getObserver_name() {
        return observer_name;
    }

    public void setObserver_name(String observer_name) {
        this.observer_name = observer_name;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getForm_id() {
        return form_id;
    }

    public void setForm_id(String form_id) {
        this.form_id = form_id;
    }

    public Boolean getIstestdata() {
        return istestdata;
    }

    public void setIstestdata(Boolean istestdata) {
        this.istestdata = istestdata;
    }
}
