// Stand-in for ftp4j's transfer listener, for this project, written from the app's calls (Home):
// the callbacks FTPClient.upload reports a transfer's progress through.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

    /** The data connection is open and the first bytes are about to go. */
    void started();

    /** {@code length} more bytes have been sent since the last call. */
    void transferred(int length);

    /** The server confirmed the whole file. */
    void completed();

    /** The transfer was stopped on purpose. */
    void aborted();

    /** The transfer could not be done or the server refused it. */
    void failed();
}
