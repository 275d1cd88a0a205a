/*
 * Carries one prompt that a connection attempt needs answered: its kind, a message, the entry
 * fields to fill in, button names and labels, and status flags. The fields are public and the
 * whole object is handed to UserSubmit, while toString builds debug text from some of them.
 */
package com.cisco.anyconnect.vpn.jni;

public class ConnectPromptInfo {
    public static enum ConnectPromptType {
        CERTIFICATE, 
        CREDENTIALS, 
        PROXY, 
        MANUAL_IMPORT_PKCS12, 
        STATUS, 
        USER_AGREEMENT,
        MDM_DEVICE_LIST;
    }

    public static final int NEGATIVE_BUTTON_ID = 1;
    public static final int POSITIVE_BUTTON_ID = 2;
    public static final int NEUTRAL_BUTTON_ID = 3;
    
    public ConnectPromptType type;
    public String message;
    
    // Prompt entries to be entered to authorize connection
    public PromptEntry[] entries;
    
    public String cancelButtonLabel;
    public String neutralButtonName;
    public String neutralButtonLabel;
    public String submitButtonName;
    
    public boolean isCancelled;
    public boolean isEmpty;
    public boolean hasEnrollmentCA;
    public boolean useEnrollmentCA;
    public boolean hasAuthenticationError;
    
    
	@Override
	public String toString() {
		String s = "ConnectPromptInfo:";
		s += "\ntype: " + type;
		s += "\nmessage: " + message;
		s += "\nhasEnrollmentCA: " + hasEnrollmentCA;
		s += "\nuseEnrollmentCA: " + useEnrollmentCA;
		
		// Each entry's text is appended in array order right after the enrollment flags, with no
		// separator of its own, because PromptEntry.toString starts with its own header.
		for (int i=0; i<entries.length; i++){
			s += entries[i].toString();
		}
		
		return s;
	}
    
    
    
}
