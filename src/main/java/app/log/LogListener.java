/*
 * Declares a receiver that is notified with each log message.
 */
package app.log;

public interface LogListener {
    void onLog(LogMessage message);
}
