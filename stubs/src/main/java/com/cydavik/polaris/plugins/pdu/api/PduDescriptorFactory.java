// Stand-in for Polaris's own PduDescriptorFactory, which cannot be had: the static PDU descriptors by model.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseType;

import java.io.InputStream;

public interface PduDescriptorFactory {
    PduDescriptor getCachedStaticPduDescriptor(String modelName);
    PduDescriptor updateStaticPduDescriptorCacheFromStream(String modelName, InputStream inputStream);
    PhaseType determinePhaseTypeFromInletInfo(PduDescriptor pduDescriptor);
}
