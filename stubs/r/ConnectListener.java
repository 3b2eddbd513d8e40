/*
 * Part of the small working replacement for the printer SDK that PrintUtils uses (no registry
 * serves it).
 */
package r;

/**
 * Told how a PrinterConnection.connect ended, on the main thread: what is 1 when the printer is
 * connected and 2 when the connection failed; message says which address or why.
 */
public interface ConnectListener {
    void onStatus(int what, String command, String message);
}
