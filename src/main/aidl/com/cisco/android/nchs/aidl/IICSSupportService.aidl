package com.cisco.android.nchs.aidl;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

interface IICSSupportService
{
    Intent prepare();
    void restore();
    boolean protect(in ParcelFileDescriptor socket);
    boolean addAddress(String address, int prefixLength);
    boolean addDnsServer(String address);
    boolean addRoute(String address, int prefixLength);
    boolean addSearchDomain(String domain);
    ParcelFileDescriptor establish();
    boolean setConfigureIntent(in PendingIntent intent);
    boolean setMtu(int mtu);
    boolean setSession(String session);
    ParcelFileDescriptor createStreamSocket();
    ParcelFileDescriptor createDatagramSocket();
    void setKnoxProfile(String profileName);
    void setRequestKnoxMeta(boolean enable);
    boolean isKnoxMetaEnabled();
    boolean addAppIds(in List<String> ids);
}
