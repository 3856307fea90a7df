/*
 * Plain bean pairing a list of trace items with one landmark; the setters store the given
 * references and the getters return them unchanged.
 */
package com.dravetor.nodesdk.trailer.contract;

import java.util.List;

public class AccumulatorJson {
    private List<TraceItem> trace;
    private Landmark landmark;

    public List<TraceItem> getTrace() {
        return trace;
    }

    public Landmark getLandmark() {
        return landmark;
    }

    public void setTrace(List<TraceItem> trace) {
        this.trace = trace;
    }

    public void setLandmark(Landmark landmark) {
        this.landmark = landmark;
    }
}
