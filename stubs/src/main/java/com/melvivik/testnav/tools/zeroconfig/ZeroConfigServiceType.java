/*
 * Stand-in for the TestNav tools library (com.melvivik.testnav.tools), which can't be had here:
 * the ZeroConfig service types that ProctorCache broadcasts.
 */
package com.melvivik.testnav.tools.zeroconfig;

/**
 * A ZeroConfig service, with its DNS-SD service type.
 */
public enum ZeroConfigServiceType {
    PROCTOR_CACHE("_proctorcache._tcp.local.");

    private final String type;

    ZeroConfigServiceType(String type) {
        this.type = type;
    }

    /**
     * @return the DNS-SD service type
     */
    public String getType() {
        return type;
    }
}
