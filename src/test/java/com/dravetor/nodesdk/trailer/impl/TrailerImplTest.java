/*
 * Tests TrailerImpl against a temporary directory. One test writes traces and landmark values and
 * reads back the traces, snapshots and typed report; the other checks that init with newRun false
 * continues an existing record while newRun true starts over.
 */
package com.dravetor.nodesdk.trailer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravetor.nodesdk.trailer.Trailer;
import com.dravetor.nodesdk.trailer.contract.Landmark;
import com.dravetor.nodesdk.trailer.contract.LandmarkReport;
import com.dravetor.nodesdk.trailer.contract.TraceItem;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrailerImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesARecordAndReadsItBack() throws Exception {
        Locale locale = Locale.getDefault();
        // A French default locale checks that the stored dates still use English day names.
        Locale.setDefault(Locale.FRANCE);
        Trailer trailer = new TrailerImpl();
        // Passes a file: URI as the directory; the second test passes a plain path.
        trailer.init(folder.getRoot().toURI().toString(), true);
        trailer.info("step %d of %d", 1, 2);
        trailer.error("Worker", "lost %s", "node");
        trailer.putLandmarkByKey("values", ImmutableMap.of("auc", 0.5));
        // Two appends under one key build the list [0.9, 0.4].
        trailer.appendSequentialLandmarkByKey("loss", 0.9);
        trailer.appendSequentialLandmarkByKey("loss", 0.4);

        Landmark landmark = trailer.getLandmark();
        assertEquals(ImmutableMap.of("auc", 0.5), landmark.getAccumulator().get("values"));
        assertEquals(Arrays.asList(0.9, 0.4), landmark.getAccumulator().get("loss"));

        // Replaces the whole accumulator, so loss is gone and values holds auc 0.6; this also adds
        // the only snapshot.
        trailer.updateAccumlator(ImmutableMap.<String, Object>of("values", ImmutableMap.of("auc", 0.6),
                "FeaPools", Collections.singletonList(ImmutableMap.of("pool", 3, "score", 0.75))));
        trailer.close();
        Locale.setDefault(locale);

        assertTrue(trailer.getAccumulatorInfoPath().endsWith("/accumulator_info.json"));
        // The time field must start with an English day abbreviation, whatever the locale set
        // above.
        assertTrue(trailer.getAccumulatorInfoAsString().matches(".*\"time\":\"(Mon|Tue|Wed|Thu|Fri|Sat|Sun) .*"));
        assertTrue(trailer.getAccumulatorInfo().containsKey("trace"));
        List<TraceItem> traces = trailer.getTraces();
        assertEquals("INFO", traces.get(0).getLevel());
        assertEquals("step 1 of 2", traces.get(0).getDescription());
        assertNull(traces.get(0).getClassName());
        assertEquals("ERROR", traces.get(1).getLevel());
        assertEquals("Worker", traces.get(1).getClassName());
        assertEquals("lost node", traces.get(1).getDescription());

        landmark = trailer.getLandmark();
        assertEquals(1, landmark.getSnapshots().size());
        // The snapshot's copy and the accumulator hold the same entries after the round trip
        // through the file.
        assertEquals(landmark.getAccumulator(), landmark.getSnapshots().get(0).getAccumulator());
        LandmarkReport report = trailer.getLandmarkReport();
        assertEquals(0.6, report.getValues().get("auc"));
        // The report's typed field turns the JSON number 3 into an Integer.
        assertEquals(Integer.valueOf(3), report.getFeaPools().get(0).getPool());
        assertEquals(0.75, report.getFeaPools().get(0).getScore(), 0);
    }

    @Test
    public void goesOnFromTheExistingRecordUnlessNewRun() throws Exception {
        String path = folder.getRoot().getPath();
        Trailer first = new TrailerImpl();
        first.init(path, true);
        first.info("one");
        first.close();

        Trailer second = new TrailerImpl();
        // newRun false keeps the entry written by first, so two entries follow.
        second.init(path, false);
        second.error("two");
        assertEquals(2, second.getTraces().size());
        assertEquals("two", second.getTraces().get(1).getDescription());

        // Calling init again on the same instance with newRun true drops everything.
        second.init(path, true);
        assertTrue(second.getTraces().isEmpty());
    }
}
