package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.DialogInterface;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;

import java.util.Map;

/**
 * What an import or URI operation needs from the screen that runs it: progress and result
 * reports, questions to the user, starting other components, and the service registrations that
 * only the screen may make.
 */
public interface IImportOperationCB
{
    /** Called on the UI thread when the operation starts. */
    void ImportStartCB(String message);

    /** Called once when the operation ends, from any thread. */
    void ImportEndCB(boolean success, String message, Map<String, Object> dataMap);

    void ImportAlertCB(String alertText, DialogInterface.OnClickListener positiveResponseHandler,
            DialogInterface.OnClickListener negativeResponseHandler);

    void LaunchActivityOrService(Intent intent, boolean isService);

    boolean RegisterPromptHandler(IPromptHandler promptHandler);

    boolean UnregisterPromptHandler();

    boolean RegisterCertificateListener(ICertificateListener listener);

    boolean UnregisterCertificateListener(ICertificateListener listener);
}
