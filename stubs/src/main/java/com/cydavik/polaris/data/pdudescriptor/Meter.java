// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class Meter {

    private boolean m_available;
    private int m_decimalDigits;
    private final List<ReadingValue> m_readingValues = new ArrayList<ReadingValue>();

    public void setAvailable(boolean available) { m_available = available; }
    public void setDecimalDigits(int decimalDigits) { m_decimalDigits = decimalDigits; }
    public void addReadingValues(ReadingValue readingValue) { m_readingValues.add(readingValue); }
    public int getReadingValuesCount() { return m_readingValues.size(); }
    public ReadingValue getReadingValues(int index) { return m_readingValues.get(index); }
}
