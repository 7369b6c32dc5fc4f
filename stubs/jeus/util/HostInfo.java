// Stand-in for JEUS: the address of a server host.
package jeus.util;

public class HostInfo {
    private final String address;

    public HostInfo(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
