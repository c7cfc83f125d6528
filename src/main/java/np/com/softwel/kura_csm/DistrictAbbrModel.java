/*
 * Only the district name has an accessor; districtAbbr can be reached only by code in this
 * package.
 */
package np.com.softwel.kura_csm;

/**
 * Holder for one abbr_district row: a district name and its abbreviation (the district code).
 */
public class DistrictAbbrModel {

    String districtName = "";
    String districtAbbr = "";

    public String getDistrict_name() {
        return districtName;
    }
}
