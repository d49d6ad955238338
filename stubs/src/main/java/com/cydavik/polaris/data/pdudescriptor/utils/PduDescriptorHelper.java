// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor.utils;

import com.cydavik.polaris.data.pdudescriptor.CurrentMeter;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.PoleLabel;

public class PduDescriptorHelper {

    public static CurrentMeter createCurrentMeter() {
        CurrentMeter meter = new CurrentMeter();
        meter.setDecimalDigits(2);
        return meter;
    }

    public static InletPole createInletPole(int ordinal, PoleLabel label, LineIdentifiers line) {
        InletPole pole = new InletPole();
        pole.setOrdinal(ordinal);
        pole.setLabel(label);
        pole.setLine(line);
        return pole;
    }
}
