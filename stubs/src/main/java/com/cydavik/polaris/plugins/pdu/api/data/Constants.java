// Stand-in for Polaris's own plugin API Constants, which cannot be had.
package com.cydavik.polaris.plugins.pdu.api.data;

public class Constants {

    public enum DiscoverStatusEnum { Success, Failed, Failed_NoCredentials }

    public enum PollStatusEnum { Unknown, Success, Failed, Failed_NoCredentials }
}
