/*
 * Stand-in for Android's android.net.DhcpResults, a hidden framework class that the SDK jar
 * does not hold. It has only what PppoeUtils calls: it parses the numeric addresses it is
 * given and keeps them, and toString() shows them.
 */
package android.net;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DhcpResults {
    private InetAddress mIpAddress;
    private int mPrefixLength;
    private InetAddress mGateway;
    private final List<InetAddress> mDnsServers = new ArrayList<>();

    public void setIpAddress(String addrString, int prefixLength) {
        mIpAddress = InetAddresses.parseNumericAddress(addrString);
        mPrefixLength = prefixLength;
    }

    public void setGateway(String addrString) {
        mGateway = InetAddresses.parseNumericAddress(addrString);
    }

    public void addDns(String addrString) {
        mDnsServers.add(InetAddresses.parseNumericAddress(addrString));
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("DhcpResults: IP address ");
        str.append(mIpAddress == null ? "none" : mIpAddress.getHostAddress() + "/" + mPrefixLength);
        str.append(" Gateway ").append(mGateway == null ? "none" : mGateway.getHostAddress());
        str.append(" DNS servers: [");
        for (InetAddress dns : mDnsServers) {
            str.append(" ").append(dns.getHostAddress());
        }
        return str.append(" ]").toString();
    }
}
