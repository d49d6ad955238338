// Stand-in for Polaris's own PDU descriptor factory, which cannot be had: it reads a static descriptor's
// unit from XML, keeps it by model name, hands each caller a copy of its own to fill in, and tells a unit's
// phase from the lines of its inlet poles.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.Inlet;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.Unit;
import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseType;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlPduDescriptorFactory extends AbstractPduDescriptorFactory {

    private final Map<String, PduDescriptor> m_staticDescriptors = new ConcurrentHashMap<String, PduDescriptor>();

    @Override
    public PduDescriptor getCachedStaticPduDescriptor(String modelName) {
        PduDescriptor descriptor = m_staticDescriptors.get(modelName);
        return descriptor == null ? null : copy(descriptor.getUnit());
    }

    private static PduDescriptor copy(Unit unit) {
        PduDescriptor descriptor = new PduDescriptor();
        descriptor.getUnit().setManufacturer(unit.getManufacturer());
        descriptor.getUnit().setModel(unit.getModel());
        descriptor.getUnit().setIsDefaultModel(unit.isIsDefaultModel());
        return descriptor;
    }

    /** Reads {@code <pduDescriptor><unit manufacturer=".." model=".." isDefaultModel=".."/></pduDescriptor>}. */
    @Override
    public PduDescriptor updateStaticPduDescriptorCacheFromStream(String modelName, InputStream inputStream) {
        try (InputStream in = inputStream) {
            Element unitElement = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("unit").item(0);
            PduDescriptor descriptor = new PduDescriptor();
            Unit unit = descriptor.getUnit();
            unit.setManufacturer(unitElement.getAttribute("manufacturer"));
            unit.setModel(unitElement.getAttribute("model"));
            unit.setIsDefaultModel(Boolean.parseBoolean(unitElement.getAttribute("isDefaultModel")));
            m_staticDescriptors.put(modelName, descriptor);
            return copy(unit);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            ThreadLogger.getLogger(getClass()).error("Unreadable PDU descriptor for model " + modelName, e);
            return null;
        }
    }

    @Override
    public PhaseType determinePhaseTypeFromInletInfo(PduDescriptor pduDescriptor) {
        Set<LineIdentifiers> lines = EnumSet.noneOf(LineIdentifiers.class);
        if (pduDescriptor.getInlets() != null) {
            for (Inlet inlet : pduDescriptor.getInlets().getInlet()) {
                if (inlet.getPoles() != null) {
                    for (InletPole pole : inlet.getPoles().getPole()) {
                        lines.add(pole.getLine());
                    }
                }
            }
        }
        if (lines.contains(LineIdentifiers.L2) && lines.contains(LineIdentifiers.L3)) {
            return PhaseType.THREE_PHASE;
        }
        return lines.contains(LineIdentifiers.L1) ? PhaseType.SINGLE_PHASE : null;
    }
}
