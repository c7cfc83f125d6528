/*
 * One field with a getter and setter; the name is empty until setReport_name is called.
 */
package np.com.softwel.kura_csm;

/**
 * Holder for one row of the report lists on Home: the report folder name.
 */
public class ReportListviewModel {

    String reportName = "";

    public String getReport_name() {
        return reportName;
    }

    public void setReport_name(String report_name) {
        this.reportName = report_name;
    }
}
