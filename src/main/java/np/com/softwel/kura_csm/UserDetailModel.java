package np.com.softwel.kura_csm;

/**
 * Holder for one user_detail row: user name and password.
 */
public class UserDetailModel {

    String username = "";
    String password = "";
}
