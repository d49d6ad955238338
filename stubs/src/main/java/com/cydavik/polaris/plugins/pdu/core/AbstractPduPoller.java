// Stand-in for Polaris's own AbstractPduPoller, which cannot be had: the poll job of a PDU plugin.
package com.cydavik.polaris.plugins.pdu.core;

import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.data.PollResults;

public abstract class AbstractPduPoller {
    public abstract PollResults doPoll(Identity identity);
    public abstract PollResults doReadingsOnlyPoll(Identity identity);
}
