/*
 * Holds an immutable pair of VM name and IP address, with equality and hashing over both fields,
 * each of which may be null.
 */
package com.renmeno.ktgcloud.jeus.provider;

public class VirtualMachine {
    private final String vmName;
    private final String vmIP;

    public VirtualMachine(String vmName, String vmIP) {
        this.vmName = vmName;
        this.vmIP = vmIP;
    }

    public String getVirtualMachineName() {
        return vmName;
    }

    public String getVirtualMachineIP() {
        return vmIP;
    }

    @Override
    public String toString() {
        return "VirtualMachine{"
                + "name='" + vmName + '\''
                + ", ip='" + vmIP + '\''
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VirtualMachine vm = (VirtualMachine) o;

        if (vmName != null ? !vmName.equals(vm.vmName) : vm.vmName != null) return false;
        return vmIP != null ? vmIP.equals(vm.vmIP) : vm.vmIP == null;

    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, so a VM with both fields null hashes to 0, and one with only a
        // name hashes to 31 times the name's hash.
        int result = (vmName != null ? vmName.hashCode() : 0);
        result = 31 * result + (vmIP != null ? vmIP.hashCode() : 0);
        return result;
    }
}
