package com.cisco.android.nchs.permissions;

import com.cisco.anyconnect.vpn.android.system.ISystemProperties;

public class KnoxPrerequisites {
    private static final String ENTITY_NAME = "KnoxPrerequisites.java";
    /**
     * Android user IDs below this count as the host. For example, user 0 gives HOST, while user
     * 100 goes on to the container check.
     */
    private static final int MIN_PERSONA_ID = 100;

    public enum KnoxExecutionContext {
        HOST,                       // running on host device, no KNOX features in play
        MULTI_INSTANCE_CONTAINER,   // KNOX multi-instance container on multi-instance capable H/W
        CONTAINER_ONLY,             // KNOX CO container
    }

    private final int mAndroidUserId;

    public KnoxPrerequisites(int androidUserId) {
        this.mAndroidUserId = androidUserId;
    }

    public KnoxExecutionContext getExecutionContext(ISystemProperties sysProps) {
        return ((mAndroidUserId < MIN_PERSONA_ID)
                ? KnoxExecutionContext.HOST
                : isContainerOnlyMode(sysProps)
                    ? KnoxExecutionContext.CONTAINER_ONLY
                    : KnoxExecutionContext.MULTI_INSTANCE_CONTAINER);
    }

    private boolean isContainerOnlyMode(ISystemProperties sysProps) {

        // 'sys.knox.exists' is a ':'-separated value; a first token of "5"
        // marks container-only mode.

        boolean containerOnly = false;

        String containerInfo = sysProps.get("sys.knox.exists");
        // A missing property gives false, so a user at or above 100 then reads as
        // MULTI_INSTANCE_CONTAINER.
        if (containerInfo != null) {

            // An empty value splits into one empty token, which does not match.
            String[] tokens = containerInfo.split(":");
            containerOnly = tokens[0].equals("5");
        }
        return containerOnly;
    }
}
