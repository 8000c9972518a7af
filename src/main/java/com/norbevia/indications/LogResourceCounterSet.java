package com.norbevia.indications;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;

/**
 * Adds no state. It exists as a type so that LogPerfIndication.getRCS can return it, which works
 * only when the set was created as this class.
 */
public class LogResourceCounterSet extends CCLResourceCounterSet {
    /**
     * This constructor builds a ResourceCounterSet with the
     * superclass defaults.
     */
    public LogResourceCounterSet() {
        super();
    }

    /**
     * This constructor builds a ResourceCounterSet linked to
     * a parent ResourceCounterSet.
     *
     * @param resourceID    The resource ID.
     * @param parent        The parent ResourceCounterSet.
     */
    public LogResourceCounterSet(String resourceID, LogResourceCounterSet parent) {
        super(resourceID, parent);
    }
}
