/*
 * Holds a current accumulator map and a list of timestamped accumulator snapshots. Both start as
 * empty mutable collections, so a new instance returns non-null values until a setter replaces
 * them.
 */
package com.dravetor.nodesdk.trailer.contract;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Landmark {

    /**
     * The getter returns this same map, so any writes through it change this Landmark.
     */
    private Map<String, Object> accumulator = Maps.newHashMap();

    private List<AccumulatorItem> snapshots = Lists.newArrayList();

    public Map<String, Object> getAccumulator() {
        return accumulator;
    }

    public List<AccumulatorItem> getSnapshots() {
        return snapshots;
    }

    public void setAccumulator(Map<String, Object> accumulator) {
        this.accumulator = accumulator;
    }

    public void setSnapshots(List<AccumulatorItem> snapshots) {
        this.snapshots = snapshots;
    }

    /**
     * One snapshot: an accumulator map paired with a Date. Both fields start null.
     */
    public static class AccumulatorItem {
        private Map<String, Object> accumulator;
        private Date timestamp;

        public Map<String, Object> getAccumulator() {
            return accumulator;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setAccumulator(Map<String, Object> accumulator) {
            this.accumulator = accumulator;
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }
    }
}
