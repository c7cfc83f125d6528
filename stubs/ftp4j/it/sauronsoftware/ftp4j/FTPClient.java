// Stand-in for the ftp4j FTPClient, for this project, written from the app's calls (Home's
// UploadFile, FTPUtility and uploadFile): only the members Home uses. The FTP work is done by
// Apache commons-net's FTPClient, in passive mode.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {

    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private boolean binary;

    /** May be called before connecting: the type is sent once logged in. */
    public void setType(int type) throws IOException {
        binary = type == TYPE_BINARY;
        if (ftp.isConnected()) {
            applyType();
        }
    }

    public void connect(String host) throws IOException {
        connect(host, 21);
    }

    public void connect(String host, int port) throws IOException {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            ftp.disconnect();
            throw new IOException("Connection refused: " + ftp.getReplyString());
        }
        ftp.enterLocalPassiveMode();
    }

    public void login(String username, String password) throws IOException {
        if (!ftp.login(username, password)) {
            throw new IOException("Login refused: " + ftp.getReplyString());
        }
        applyType();
    }

    /** Throws when the server refuses, e.g. when the directory does not exist. */
    public void changeDirectory(String path) throws IOException {
        if (!ftp.changeWorkingDirectory(path)) {
            throw new IOException("Cannot change directory to " + path + ": " + ftp.getReplyString());
        }
    }

    /** Creates the directory and any missing parents ("a/b"); the working directory stays. */
    public void createDirectory(String path) throws IOException {
        String back = ftp.printWorkingDirectory();
        for (String part : path.split("/")) {
            if (!ftp.changeWorkingDirectory(part) && !(ftp.makeDirectory(part) && ftp.changeWorkingDirectory(part))) {
                throw new IOException("Cannot create directory " + path + ": " + ftp.getReplyString());
            }
        }
        ftp.changeWorkingDirectory(back);
    }

    /**
     * Sends the file under its own name to the working directory. The listener hears started(),
     * transferred(n) for each block, then completed(); or failed(), and this throws.
     */
    public void upload(File file, FTPDataTransferListener listener) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = ftp.storeFileStream(file.getName());
            if (out == null) {
                listener.failed();
                throw new IOException("Upload refused: " + ftp.getReplyString());
            }
            listener.started();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    listener.transferred(n);
                }
                out.close();
            } catch (IOException e) {
                listener.failed();
                throw e;
            }
            if (!ftp.completePendingCommand()) {
                listener.failed();
                throw new IOException("Upload failed: " + ftp.getReplyString());
            }
            listener.completed();
        } finally {
            in.close();
        }
    }

    /** Closes the connection, first sending QUIT when asked to. */
    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    private void applyType() throws IOException {
        if (binary && !ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
            throw new IOException("Cannot set binary type: " + ftp.getReplyString());
        }
    }
}
