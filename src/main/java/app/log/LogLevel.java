/*
 * Lists three log severities, each with its own display text.
 */
package app.log;

import kotlin.NoWhenBranchMatchedException;

public enum LogLevel {
    ERROR,
    WARNING,
    DEBUG;

    @Override
    public String toString() {

        String res;
        // The display text keeps ERROR in capitals, while the other two levels use only an initial
        // capital.
        switch (this) {
            case ERROR:
                res = "ERROR";
                break;
            case WARNING:
                res = "Warning";
                break;
            case DEBUG:
                res = "Debug";
                break;
            default:
                // This is only reachable for a constant that has no case above.
                throw new NoWhenBranchMatchedException();

        }
        return res;
    }
}
