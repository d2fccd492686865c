package com.evlalin.steden.api.dto.result;

import com.evlalin.steden.api.dto.Result;

/**
 * The answer to a push registration: the device's number and whether it is registered.
 */
public class PushResult extends Result {

    /**
     * Boxed, so an absent number stays null. Registering again returns the same number.
     */
    private Long deviceId;
    private boolean registeredPush;

    public Long getDeviceId() {
        return deviceId;
    }

    public boolean isRegisteredPush() {
        return registeredPush;
    }
}
