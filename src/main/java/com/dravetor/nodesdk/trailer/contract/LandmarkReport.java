/*
 * Result model for Gson: a free-form value map plus feature pools. Each pool holds a score and a
 * list of slot combinations.
 */
package com.dravetor.nodesdk.trailer.contract;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

import java.util.List;
import java.util.Map;

public class LandmarkReport {
    private Map<String, Object> values;
    /**
     * Gson reads and writes this field under the JSON key "FeaPools", not "feaPools".
     */
    @SerializedName("FeaPools")
    private List<FeatureGOBinResultMO> feaPools;

    public Map<String, Object> getValues() {
        return values;
    }

    public List<FeatureGOBinResultMO> getFeaPools() {
        return feaPools;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    public void setFeaPools(List<FeatureGOBinResultMO> feaPools) {
        this.feaPools = feaPools;
    }

    @Data
    public static class SlotCombineMO {
        @SerializedName("nominal_flag") private Boolean nominalFlag;
        @SerializedName("slot_id") private Integer slotId;
        private List<Long> buckets;
        @SerializedName("min_hex") private String hexMin;
        @SerializedName("max_hex") private String hexMax;
        private Double min;
        private Double max;
        private Long freq;
        @SerializedName("binning_diff_tolerance") private Double binningDiffTolerance;

        /**
         * True only when all five of buckets, min, max, freq and binningDiffTolerance are
         * non-null. For example, a slot with buckets, min and max but no freq gives false.
         */
        public boolean isContinuous() {
            return buckets != null && min != null && max != null && freq != null && binningDiffTolerance != null;
        }
    }

    @Data
    public static class FeatureGOBinResultMO {
        private Integer pool;
        private Double score;
        @SerializedName("slots_combine") private List<SlotCombineMO> slotsCombine;
    }
}
