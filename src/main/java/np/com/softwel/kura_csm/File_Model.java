/*
 * Getter and setter pairs for every field but unique, which has no accessor; setters overwrite
 * without checks. Video_Record fills name, type "Video", form id and uuid for a new row, or only
 * the name when renaming one.
 */
package np.com.softwel.kura_csm;

/**
 * Holder for one file row: an image, video or audio file stored under a form. unique is only read
 * back from the database; addImage does not write it.
 */
public class File_Model {

    /**
     * Stays 0 until setId is called.
     */
    int id = 0;
    String formId = "";
    String fileName = "";
    String fileNote = "";
    /**
     * Values used in the code are "Video" here and "Image" in the event test's query.
     */
    String fileType = "";
    String unique = "";
    /**
     * Video_Record copies this from its "uuid" extra.
     */
    String uuid = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getForm_id() {
        return formId;
    }

    public void setForm_id(String form_id) {
        this.formId = form_id;
    }

    public String getFile_name() {
        return fileName;
    }

    public void setFile_name(String file_name) {
        this.fileName = file_name;
    }

    public String getFile_note() {
        return fileNote;
    }

    public void setFile_note(String file_note) {
        this.fileNote = file_note;
    }

    public String getFile_type() {
        return fileType;
    }

    public void setFile_type(String file_type) {
        this.fileType = file_type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
