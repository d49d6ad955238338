// Stand-in for a class of Polaris's own event data model, which cannot be had.
package com.cydavik.polaris.data.db.event;

public class EventConfig {
}
