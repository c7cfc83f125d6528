/*
 * Two package-private fields with no accessors; both start as empty strings.
 */
package np.com.softwel.kura_csm;

/**
 * Holder for one abbr_highway row: a highway name and its abbreviation.
 */
public class HighwayAbbrModel {

    String highwayName = "";
    String highwayAbbr = "";
}
