// Stand-in for Polaris's own Credentials, which cannot be had: for SNMP v1 the user name is the community.
package com.cydavik.polaris.plugins.pdu.api.data;

public class Credentials {

    private final String m_userName;

    public Credentials(String userName) {
        m_userName = userName;
    }

    public String getUserName() {
        return m_userName;
    }
}
