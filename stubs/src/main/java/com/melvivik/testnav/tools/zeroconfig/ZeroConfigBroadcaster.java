/*
 * Stand-in for the TestNav tools library (com.melvivik.testnav.tools), which can't be had here:
 * broadcasts a ZeroConfig service with JmDNS, bound to the loopback address so that nothing
 * leaves this machine.
 */
package com.melvivik.testnav.tools.zeroconfig;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Registers one service of the given type while started.
 */
public class ZeroConfigBroadcaster {
    private static final Logger log = Logger.getLogger(ZeroConfigBroadcaster.class.getName());
    private static final String SERVICE_NAME = "ProctorCache";

    private final ZeroConfigServiceType serviceType;
    private JmDNS jmdns;

    public ZeroConfigBroadcaster(ZeroConfigServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Registers the service on the given port.
     *
     * @param port the port the service listens on
     * @throws IOException if JmDNS can't be started
     */
    public void start(int port) throws IOException {
        jmdns = JmDNS.create(InetAddress.getLoopbackAddress(), SERVICE_NAME);
        jmdns.registerService(ServiceInfo.create(serviceType.getType(), SERVICE_NAME, port, ""));
    }

    /**
     * Unregisters the service and closes JmDNS.
     */
    public void stop() {
        if (jmdns != null) {
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException e) {
                log.log(Level.WARNING, "Failed to close JmDNS", e);
            }
            jmdns = null;
        }
    }
}
