// Stand-in for the maker's code-signing library (com.cisco.android.filesignerlib), which cannot be had:
// the logging hook its classes write through.
package com.cisco.android.filesignerlib;

public interface LogInterface {
    void log(String msg);

    void debuglog(String msg);
}
