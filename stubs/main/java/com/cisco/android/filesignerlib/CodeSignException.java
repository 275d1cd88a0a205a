// Stand-in for the maker's code-signing library (com.cisco.android.filesignerlib), which cannot be had:
// the error raised when a file or its signature structure cannot be used.
package com.cisco.android.filesignerlib;

@SuppressWarnings("serial")
public class CodeSignException extends Exception {
    public CodeSignException(String msg) {
        super(msg);
    }
}
