// Stand-in for the ftp4j FTPClient, for this project, written from the app's calls (Home's
// UploadFile, FTPUtility and uploadFile): only the members Home uses. The FTP work is done by
// Apache commons-net's FTPClient, in passive mode with binary transfers.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {

    /** Binary (image) transfers; the only type this stand-in supports. */
    public static final int TYPE_BINARY = 2;

    private static final int TIMEOUT_MS = 30000;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private int type = TYPE_BINARY;
    private boolean loggedIn;

    /**
     * Sets the transfer type. May be called before connecting: the type is remembered and sent
     * to the server once logged in.
     */
    public void setType(int type) throws IOException {
        if (type != TYPE_BINARY) {
            throw new IllegalArgumentException("Unsupported transfer type: " + type);
        }
        this.type = type;
        if (loggedIn) {
            applyType();
        }
    }

    public void connect(String host) throws IOException {
        connect(host, 21);
    }

    public void connect(String host, int port) throws IOException {
        if (ftp.isConnected()) {
            throw new IllegalStateException("Client already connected");
        }
        ftp.setConnectTimeout(TIMEOUT_MS);
        ftp.setDefaultTimeout(TIMEOUT_MS);
        ftp.setDataTimeout(Duration.ofMillis(TIMEOUT_MS));
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = reply();
            closeQuietly();
            throw new IOException("Connection refused: " + reply);
        }
        ftp.enterLocalPassiveMode();
    }

    public void login(String username, String password) throws IOException {
        requireConnected();
        if (!ftp.login(username, password)) {
            throw new IOException("Login refused: " + reply());
        }
        loggedIn = true;
        applyType();
    }

    /** Changes the working directory; throws when the server refuses (e.g. it does not exist). */
    public void changeDirectory(String path) throws IOException {
        requireLoggedIn();
        if (!ftp.changeWorkingDirectory(path)) {
            throw new IOException("Cannot change directory to " + path + ": " + reply());
        }
    }

    /**
     * Creates a directory, with any missing parents when the path is nested ("a/b"). Throws when
     * a part cannot be created or when the whole path already exists. The working directory is
     * left as it was.
     */
    public void createDirectory(String path) throws IOException {
        requireLoggedIn();
        String back = ftp.printWorkingDirectory();
        if (back == null) {
            throw new IOException("Cannot read the working directory: " + reply());
        }
        boolean created = false;
        try {
            if (path.startsWith("/") && !ftp.changeWorkingDirectory("/")) {
                throw new IOException("Cannot change directory to /: " + reply());
            }
            for (String part : path.split("/")) {
                if (part.length() == 0) {
                    continue;
                }
                if (!ftp.changeWorkingDirectory(part)) {
                    if (!ftp.makeDirectory(part)) {
                        throw new IOException("Cannot create directory " + part + ": " + reply());
                    }
                    created = true;
                    if (!ftp.changeWorkingDirectory(part)) {
                        throw new IOException("Cannot change directory to " + part + ": " + reply());
                    }
                }
            }
        } finally {
            ftp.changeWorkingDirectory(back);
        }
        if (!created) {
            throw new IOException("Directory already exists: " + path);
        }
    }

    /**
     * Sends the file, under its own name, to the working directory. The listener hears
     * started(), transferred(n) per block, then completed(); or failed() (and this throws) when
     * the transfer breaks or is refused, or aborted() (and this throws) when the thread is
     * interrupted.
     */
    public void upload(File file, FTPDataTransferListener listener) throws IOException {
        requireLoggedIn();
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = ftp.storeFileStream(file.getName());
            if (out == null) {
                if (listener != null) {
                    listener.failed();
                }
                throw new IOException("Upload refused: " + reply());
            }
            if (listener != null) {
                listener.started();
            }
            boolean ok;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Transfer aborted");
                    }
                    out.write(buffer, 0, n);
                    if (listener != null) {
                        listener.transferred(n);
                    }
                }
                out.close();
                ok = ftp.completePendingCommand();
            } catch (IOException e) {
                try {
                    out.close();
                    ftp.completePendingCommand();
                } catch (IOException ignored) {
                    // the original error is the one to report
                }
                if (listener != null) {
                    if (e instanceof InterruptedIOException) {
                        listener.aborted();
                    } else {
                        listener.failed();
                    }
                }
                throw e;
            }
            if (!ok) {
                if (listener != null) {
                    listener.failed();
                }
                throw new IOException("Upload failed: " + reply());
            }
            if (listener != null) {
                listener.completed();
            }
        } finally {
            in.close();
        }
    }

    /** Closes the connection, first sending QUIT when asked to. */
    public void disconnect(boolean sendQuitCommand) throws IOException {
        requireConnected();
        try {
            if (sendQuitCommand) {
                ftp.logout();
            }
        } finally {
            loggedIn = false;
            ftp.disconnect();
        }
    }

    private void applyType() throws IOException {
        // TYPE_BINARY is the only accepted type.
        if (type == TYPE_BINARY && !ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
            throw new IOException("Cannot set binary type: " + reply());
        }
    }

    private void requireConnected() {
        if (!ftp.isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
    }

    private void requireLoggedIn() {
        requireConnected();
        if (!loggedIn) {
            throw new IllegalStateException("Client not authenticated");
        }
    }

    private String reply() {
        String text = ftp.getReplyString();
        return text == null ? String.valueOf(ftp.getReplyCode()) : text.trim();
    }

    private void closeQuietly() {
        try {
            ftp.disconnect();
        } catch (IOException ignored) {
            // already failing
        }
        loggedIn = false;
    }
}
