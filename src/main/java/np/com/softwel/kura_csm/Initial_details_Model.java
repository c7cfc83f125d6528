package np.com.softwel.kura_csm;

/**
 * Header record of one survey form. Strings default to empty and the flags to false, so getters
 * return null only if a setter was given null. Initial_details stores the project code in
 * roadCode, the project name in roadName and the account's user name (its e-mail) in email.
 */
public class Initial_details_Model {
    int id = 0;
    String roadCode = "";
    String date = "";
    String observer_name="";
    String designation="";
    String formId = "";
    String roadName = "";
    String email = "";
    String district = "";
    String dyear = "";
    /**
     * This is a boxed Boolean, so it can hold null when a setter passes null.
     */
    Boolean isTestData = false;


    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getUsername() {
        return email;
    }

    public void setUsername(String username) {
        this.email = username;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRoad_code() {
        return roadCode;
    }

    public void setRoad_code(String road_code) {
        this.roadCode = road_code;
    }

    public String getDyear() {
        return dyear;
    }

    public void setDyear(String dyear) {
        this.dyear = dyear;
    }

    public String getRoad_name() {
        return roadName;
    }

    public void setRoad_name(String road_name) {
        this.roadName = road_name;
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
        return formId;
    }

    public void setForm_id(String form_id) {
        this.formId = form_id;
    }

    public Boolean getIstestdata() {
        return isTestData;
    }

    public void setIstestdata(Boolean istestdata) {
        this.isTestData = istestdata;
    }
}
