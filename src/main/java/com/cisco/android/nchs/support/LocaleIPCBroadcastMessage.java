/*
 * Encodes the device locale as three string arguments. Locale.getDefault and the default charset
 * are read each time getMessageBytes runs, not when the message is created. A message built before
 * a locale change therefore reports the values current when it is sent.
 */
package com.cisco.android.nchs.support;

import com.cisco.android.nchs.codes.BroadcastOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IIPCBroadcastMessage;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A change of the device locale: STRING language, STRING country, STRING the default charset's
 * name, as the support server's GetLocale replies.
 */
public class LocaleIPCBroadcastMessage implements IIPCBroadcastMessage {

    @Override
    public byte[] getMessageBytes() {
        Locale locale = Locale.getDefault();
        ArrayList<ArgumentMapping> arguments = new ArrayList<ArgumentMapping>();
        arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.STRING, locale.getLanguage()));
        // The country can be an empty string for a language-only locale; for example, en_US gives
        // "en" and then "US".
        arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.STRING, locale.getCountry()));
        arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.STRING, Charset.defaultCharset().displayName(locale)));
        return ArgumentMapping.convertArgumentMappingListToByteArray(arguments);
    }

    @Override
    public BroadcastOpcode getOpCode() {
        return BroadcastOpcode.LOCALE_CHANGE_EVENT;
    }
}
