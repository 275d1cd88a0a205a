/*
 * Serialises a batch of package changes into one broadcast message: each app becomes a triple of
 * action code, package id and uid, and the whole list is converted to bytes under the
 * PACKAGE_CHANGE_EVENT opcode.
 */
package com.cisco.android.nchs.support;

import com.cisco.android.nchs.codes.BroadcastOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IIPCBroadcastMessage;
import com.cisco.anyconnect.vpn.android.apptunnel.AppInfo;

import java.util.ArrayList;
import java.util.Set;

public class PackageChangeBroadcastMessage implements IIPCBroadcastMessage {

    private final Set<AppInfo> mAddedApps;
    private final Set<AppInfo> mRemovedApps;
    private final Set<AppInfo> mReplacedApps;

    /**
     * These integer codes are the first element of each triple clients receive.
     */
    public enum PackageAction {
        Add(0),
        Remove(1),
        Replace(2);

        private int mCode;

        private PackageAction(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    };

    /**
     * Keeps the given sets themselves, not copies, so their contents are read when getMessageBytes
     * runs.
     */
    public PackageChangeBroadcastMessage(Set<AppInfo> addedApps, Set<AppInfo> removedApps,
            Set<AppInfo> replacedApps) {
        mAddedApps = addedApps;
        mRemovedApps = removedApps;
        mReplacedApps = replacedApps;
    }

    @Override
    public byte[] getMessageBytes() {
        // Output is one flat list, added then removed then replaced; one added and one removed app
        // give six entries: 0, id, uid, 1, id, uid. Order within a set follows its iterator, and
        // three empty sets give an empty list.
        ArrayList<ArgumentMapping> arguments = new ArrayList<ArgumentMapping>();

        for (AppInfo addedApp : mAddedApps) {
            arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.INT, PackageAction.Add.getCode()));
            arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.STRING, addedApp.appId));
            arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.INT, addedApp.uid));
        }

        for (AppInfo removedApp : mRemovedApps) {
            arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.INT, PackageAction.Remove.getCode()));
            arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.STRING, removedApp.appId));
            arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.INT, removedApp.uid));
        }

        for (AppInfo replacedApp : mReplacedApps) {
            arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.INT, PackageAction.Replace.getCode()));
            arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.STRING, replacedApp.appId));
            arguments.add(new ArgumentMapping(NCHSArgumentTypeCode.INT, replacedApp.uid));
        }

        return ArgumentMapping.convertArgumentMappingListToByteArray(arguments);
    }

    @Override
    public BroadcastOpcode getOpCode() {
        return BroadcastOpcode.PACKAGE_CHANGE_EVENT;
    }

}
