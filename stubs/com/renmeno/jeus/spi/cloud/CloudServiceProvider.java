// Stand-in for JEUS: the cloud service provider interface that JEUS loads a plug-in through.
package com.renmeno.jeus.spi.cloud;

import java.util.Map;

import jeus.util.HostInfo;

public interface CloudServiceProvider {

    Map<String, HostInfo> getWasServerInfos();

    HostInfo getWasServerAddress(String serverName);

    Map<String, String> getWasNodeInfos();

    void start();

    void stop();

    void notifyReady();
}
