// Stand-in for the car's vendor Bluetooth service (the "ecarx_btuiservice" system service, absent here): holds the phone connected on A2DP and HFP and drops it on request.
package com.nforetek.bt.aidl;

import java.util.ArrayList;
import java.util.List;

public class UiCommandService extends UiCommand.Stub {
    private String a2dpAddress;
    private String hfpAddress;
    private final List<String> disconnects = new ArrayList<>();

    // The host's side: a phone connects its audio profiles.
    public synchronized void connect(String address) {
        a2dpAddress = address;
        hfpAddress = address;
    }

    @Override
    public synchronized boolean isA2dpConnected() {
        return a2dpAddress != null;
    }

    @Override
    public synchronized String getA2dpConnectedAddress() {
        return a2dpAddress;
    }

    @Override
    public synchronized boolean reqA2dpDisconnect(String address) {
        if (a2dpAddress == null || !a2dpAddress.equals(address)) return false;
        disconnects.add("A2DP " + address);
        a2dpAddress = null;
        return true;
    }

    @Override
    public synchronized boolean isHfpConnected() {
        return hfpAddress != null;
    }

    @Override
    public synchronized String getHfpConnectedAddress() {
        return hfpAddress;
    }

    @Override
    public synchronized boolean reqHfpDisconnect(String address) {
        if (hfpAddress == null || !hfpAddress.equals(address)) return false;
        disconnects.add("HFP " + address);
        hfpAddress = null;
        return true;
    }

    public synchronized List<String> getDisconnects() {
        return new ArrayList<>(disconnects);
    }
}
