/*
 * Describes one field of a connect prompt: its label, name, current value, kind, optional combo
 * choices and state flags. Name constants identify the well-known fields, and PROMPT_ENTRY_NAMES
 * gathers all eight in one array, while toString and getTrimmedLabel give text views of an entry.
 */
package com.cisco.anyconnect.vpn.jni;

public class PromptEntry {
	public String label;
	public String name; 
	public String value;
	public PromptType type;
	public String[] comboKeys;
    public String[] comboValues;

    public boolean isEntryGroup;
    public boolean isEnabled;
    public boolean isVisible;
    
    public static enum PromptType { Prompt_Input, Prompt_Password, Prompt_Banner, Prompt_Combo, Prompt_Header, Prompt_Hidden, Prompt_CheckBox };
   
    public static final String PROMPT_ENTRY_NAME_USERNAME = "username";
    public static final String PROMPT_ENTRY_NAME_PASSWORD = "password";
    public static final String PROMPT_ENTRY_NAME_SECONDARY_USERNAME = "secondary_username";
    public static final String PROMPT_ENTRY_NAME_SECONDARY_PASSWORD = "secondary_password";
    public static final String PROMPT_ENTRY_NAME_GROUP_LIST = "group_list";
    public static final String PROMPT_ENTRY_NAME_BANNER = "banner";
    public static final String PROMPT_ENTRY_NAME_PIN = "pin";
    public static final String PROMPT_ENTRY_NAME_VERIFY_PIN = "verify_pin";
    

    /**
     * Holds the eight name constants in declaration order, username first and verify_pin last.
     */
    public static final String[] PROMPT_ENTRY_NAMES = {
    	PROMPT_ENTRY_NAME_USERNAME,
    	PROMPT_ENTRY_NAME_PASSWORD,
    	PROMPT_ENTRY_NAME_SECONDARY_USERNAME,
    	PROMPT_ENTRY_NAME_SECONDARY_PASSWORD,
    	PROMPT_ENTRY_NAME_GROUP_LIST,
    	PROMPT_ENTRY_NAME_BANNER,
    	PROMPT_ENTRY_NAME_PIN,
    	PROMPT_ENTRY_NAME_VERIFY_PIN
    };
	 
	@Override
	public String toString() {
		// Leaves out comboKeys and comboValues, so choice lists never show up in this text.
		String s = "PromptEntry:";
		s += "\nlabel:" + label;
		s += "\nname: " + name;
		s += "\nvalue: " + value;
		s += "\ntype: " + type;
		s += "\nisEntryGroup: " + isEntryGroup;
		s += "\nisEnabled: " + isEnabled;
		s += "\nisVisible: " + isVisible;
		
		return s;
	}
	
	/**
	 * Trims leading and trailing spaces from the label. 
	 */
	public String getTrimmedLabel()
	{
		// A null label yields null rather than an exception; otherwise String.trim drops leading
		// and trailing characters up to space, so "  Group A\t" becomes "Group A".
		if (label == null)
			return null;
		else
			return label.trim();
	}
}
