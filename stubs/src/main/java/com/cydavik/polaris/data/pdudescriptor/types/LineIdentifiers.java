// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor.types;

public enum LineIdentifiers { L1, L2, L3, NEUTRAL, GND }
