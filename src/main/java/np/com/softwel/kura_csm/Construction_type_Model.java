/*
 * Only type can be read from outside; id has no accessor.
 */
package np.com.softwel.kura_csm;

/**
 * Holder for one construction type row, as listed in the observation type spinner.
 */
public class Construction_type_Model {

    int id = 0;
    String type = "";

    public String getType() {
        return type;
    }
}
