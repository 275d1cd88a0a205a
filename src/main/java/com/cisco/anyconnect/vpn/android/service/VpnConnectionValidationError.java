/*
 * Lists the kinds of failure a connection check can report, each a separate single-bit mask so
 * several can be ORed into one int, with None as zero.
 */
package com.cisco.anyconnect.vpn.android.service;

public enum VpnConnectionValidationError
{
    None(0),
    InvalidName(1 << 1),
    DuplicateName(1 << 2),
    InvalidHost(1 << 3),
    InvalidState(1 << 4),
    InvalidCertificate(1 << 5),
    Unpopulated(1 << 6),
    Unknown(1 << 7),
    NoPermissions(1 << 8);

    private VpnConnectionValidationError(int bitmask)
    {
        mBitmask = bitmask;
    }

    public int GetBitmask()
    {
        return mBitmask;
    }

    private int mBitmask;
}
