package com.motorola.android.omadm.common.externalinterface.data;

/** Stand-in for the phone maker's OMA-DM client: the value of one OMA-DM node. */
public class Data {
    private final String mValue;

    public Data(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
