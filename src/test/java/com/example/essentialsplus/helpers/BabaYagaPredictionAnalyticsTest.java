/*
 * Drives BabaYagaPredictionAnalytics through its two steps, read then render: each test writes
 * JSON lines to a temporary file, reads them into a Snapshot at a fixed clock and asserts on its
 * counters or on exact HTML fragments. Records are built by at(), which stamps each line relative
 * to NOW, so the 24-hour window and the newest-first ordering are checked against known ages
 * rather than the real time.
 */
package com.example.essentialsplus.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BabaYagaPredictionAnalyticsTest {
    /**
     * Passed as the read time in place of the current clock, so that record ages are exact.
     */
    private static final long NOW = 1_800_000_000_000L;
    private static final long MINUTE = 60_000L;

    @TempDir
    Path dir;

    /** A record made minutesAgo before NOW; fields use ' for ". */
    private static String at(double minutesAgo, String fields) {
        // The millisecond offset is truncated by the cast, so at(-0.01, …) lands 600 ms after NOW
        // and at(24 * 60 - 0.01, …) lands 86,399,400 ms before it.
        return "{\"atMillis\":" + (NOW - (long) (minutesAgo * MINUTE)) + "," + fields.replace('\'', '"') + "}";
    }

    /**
     * Each argument becomes one line of activity.jsonl, encoded as UTF-8, and the file is read at
     * NOW.
     */
    private BabaYagaPredictionAnalytics.Snapshot read(String... lines) throws IOException {
        Path file = dir.resolve("activity.jsonl");
        Files.write(file, List.of(lines), StandardCharsets.UTF_8);
        return BabaYagaPredictionAnalytics.read(file, new Gson(), NOW);
    }

    /**
     * Four creations (full, sample, search, target), two numerical checks, a reset of prediction 4
     * and two purchases. The checks give soul errors |120-118| = 2 and |90-80| = 10, and an astral
     * error of 2 from prediction 1 only, because prediction 5 sets trackAstral false.
     */
    private static final String[] LOG = {
        at(50, "'event':'prediction_created','session':'s','predictionId':1,'stage':'full','modelVersion':3,'skipped':2"),
        at(48, "'event':'prediction_created','session':'s','predictionId':2,'stage':'sample'"),
        at(46, "'event':'prediction_created','session':'s','predictionId':3,'stage':'search'"),
        at(44, "'event':'prediction_created','session':'s','predictionId':4,'stage':'target'"),
        at(40, "'event':'prediction_checked','session':'s','predictionId':1,'stage':'full','world':301,"
                + "'predictedSoul':120,'actualSoul':118,'predictedAstral':300,'actualAstral':302,'matched':true,'reason':'good_stock'"),
        at(30, "'event':'prediction_checked','session':'s','predictionId':5,'stage':'boundary','world':302,'trackAstral':false,"
                + "'predictedSoul':90,'actualSoul':80,'matched':false"),
        at(20, "'event':'prediction_reset','session':'s','predictionId':4"),
        at(9, "'event':'purchase','world':301,'rune':'soul','quantity':100"),
        at(8, "'event':'purchase','world':302,'rune':'astral','quantity':250"),
    };

    @Test
    void summarisesTheLastDay() throws IOException {
        BabaYagaPredictionAnalytics.Snapshot stats = read(LOG);
        assertEquals(4, stats.created);
        assertEquals(1, stats.learning);
        assertEquals(1, stats.searching);
        assertEquals(1, stats.pending);
        assertEquals(1, stats.cancelled);
        assertEquals(1, stats.correct);
        assertEquals(1, stats.incorrect);
        // 2 + 10 from the two soul comparisons; astralChecks stays at 1 because prediction 5 does
        // not track astral.
        assertEquals(12, stats.soulError);
        assertEquals(2, stats.soulChecks);
        assertEquals(1, stats.astralChecks);
        assertEquals(100, stats.soul);
        assertEquals(250, stats.astral);
        assertEquals(Set.of(301, 302), stats.worlds.keySet());
        assertEquals(1, stats.worlds.get(301).correct);
        // Prediction 1's check carries no modelVersion, so it is credited to the version from its
        // creation record; prediction 5 has neither and lands under version 1.
        assertEquals(1, stats.models.get(3).correct);
        assertEquals(1, stats.models.get(1).incorrect);
        assertEquals(2, stats.recent.size());
        assertFalse(stats.readFailed);
    }

    @Test
    void rendersTheSummary() throws IOException {
        String html = BabaYagaPredictionAnalytics.render(read(LOG));
        // One correct out of two boolean matches; the averages are 12 / 2 = 6.0 for soul and 2 / 1
        // = 2.0 for astral.
        assertTrue(html.contains("<td>Accuracy</td><td>50.0%</td>"), html);
        assertTrue(html.contains("<td>Avg. error Soul / Astral</td><td>6.0 / 2.0</td>"), html);
        assertTrue(html.contains("<tr><td>v3*</td><td>1 / 0</td><td>100.0%</td><td>100.0%</td><td>2.0</td></tr>"), html);
        // Prediction 5 is a boundary-stage miss with astral untracked, so both of its astral cells
        // show a dash.
        assertTrue(html.contains("<td>90/—</td><td>80/—</td><td><font color=\"#FF5555\">Edge Miss</font></td>"), html);
        assertTrue(html.contains("<tr><td>301</td><td>100</td><td>0</td><td>1 / 0</td><td>100.0%</td></tr>"), html);
        assertTrue(html.indexOf("Prediction results") < html.indexOf("By model")
                && html.indexOf("By model") < html.indexOf("Latest checks") && html.indexOf("Latest checks") < html.indexOf("By world"));
        assertFalse(html.contains("No numerical predictions checked yet.") || html.contains("Unable to read"));
    }

    @Test
    void keepsOnlyTheLast24HoursAndSkipsBadLines() throws IOException {
        String purchase = "'event':'purchase','world':1,'rune':'soul','quantity':";
        BabaYagaPredictionAnalytics.Snapshot stats = read(
                at(24 * 60, purchase + 1), at(-0.01, purchase + 2), "{" + purchase.replace('\'', '"') + "4}",
                "", "not json", at(24 * 60 - 0.01, purchase + 8), at(0, purchase + 16));
        assertEquals(24, stats.soul);

        // A missing file is not a failed read; the snapshot still lists model version 3, and the
        // rendering omits the checks and world sections.
        stats = BabaYagaPredictionAnalytics.read(dir.resolve("missing.jsonl"), new Gson(), NOW);
        assertEquals(Set.of(3), stats.models.keySet());
        assertFalse(stats.readFailed);
        String html = BabaYagaPredictionAnalytics.render(stats);
        assertTrue(html.contains("<td>v3*</td>") && html.contains("No numerical predictions checked yet."), html);
        assertFalse(html.contains("Latest checks") || html.contains("By world"));
    }

    @Test
    void aFailedReadKeepsWhatWasCountedAndWarns() throws IOException {
        Path file = dir.resolve("bad.jsonl");
        // The 0xff byte is not valid UTF-8 and lies more than 9000 bytes past the purchase line;
        // the assertions require that line's 5 soul to survive the failure.
        String valid = at(1, "'event':'purchase','world':1,'rune':'soul','quantity':5") + "\n" + " ".repeat(9000) + "\n";
        byte[] text = valid.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = Arrays.copyOf(text, text.length + 2);
        bytes[text.length] = (byte) 0xff;
        Files.write(file, bytes);
        BabaYagaPredictionAnalytics.Snapshot stats = BabaYagaPredictionAnalytics.read(file, new Gson(), NOW);
        assertTrue(stats.readFailed);
        assertEquals(5, stats.soul);
        assertTrue(BabaYagaPredictionAnalytics.render(stats).contains("<font color=\"#FF5555\">Unable to read the full activity log."));

        // Reading a directory instead of a file must also set readFailed.
        assertTrue(BabaYagaPredictionAnalytics.read(dir, new Gson(), NOW).readFailed);
    }

    @Test
    void keysPredictionsBySessionAndId() throws IOException {
        // Both sessions reuse id 7, and a:8 is created twice. created = 3 shows that the duplicate
        // counts once, and learning = 1 can only come from a:8's later sample stage.
        BabaYagaPredictionAnalytics.Snapshot stats = read(
                at(9, "'event':'prediction_created','session':'a','predictionId':7,'stage':'full'"),
                at(9, "'event':'prediction_created','session':'b','predictionId':7,'stage':'full'"),
                at(8, "'event':'prediction_created','session':'a','predictionId':8,'stage':'full'"),
                at(7, "'event':'prediction_created','session':'a','predictionId':8,'stage':'sample'"),
                at(6, "'event':'prediction_checked','session':'a','predictionId':7,'stage':'full','predictedSoul':1,'actualSoul':1,"
                        + "'predictedAstral':1,'actualAstral':9,'matched':false"),
                at(5, "'event':'prediction_checked','session':'a','predictionId':7,'stage':'full','predictedSoul':1,'actualSoul':1,"
                        + "'predictedAstral':1,'actualAstral':1,'matched':true"));
        assertEquals(3, stats.created);
        assertEquals(1, stats.learning);
        assertEquals(1, stats.pending);
        assertEquals(1, stats.correct);
        assertEquals(0, stats.incorrect);
        // The second check of a:7 replaces the first, so one row remains, the outcome is correct
        // rather than incorrect, and the astral error of 8 from the earlier check is gone.
        assertEquals(1, stats.recent.size());
        assertEquals(0, stats.astralError);
    }

    @Test
    void splitsCreatedPredictions() throws IOException {
        String created = "'event':'prediction_created','predictionId':";
        BabaYagaPredictionAnalytics.Snapshot stats = read(
                at(9, created + "1,'stage':'sample'"), at(9, created + "2,'stage':'full','numerical':false"),
                at(9, created + "3,'stage':'search'"), at(9, created + "4,'stage':'full'"), at(9, created + "5,'stage':'full'"),
                at(9, created + "6,'stage':'target'"), at(8, "'event':'prediction_reset','predictionId':4"),
                at(8, "'event':'prediction_reset','predictionId':5"),
                at(7, "'event':'prediction_checked','predictionId':5,'stage':'full'"));
        // Prediction 2 counts as learning despite its full stage because numerical is false.
        // Prediction 5 was reset and then checked, so only prediction 4 remains cancelled.
        assertEquals(6, stats.created);
        assertEquals(2, stats.learning);
        assertEquals(1, stats.searching);
        assertEquals(2, stats.pending);
        assertEquals(1, stats.cancelled);
    }

    @Test
    void onlyNumericalChecksWithABooleanMatchFeedAccuracy() throws IOException {
        // Every check predicts soul 10 against 13, so each one that counts adds 3 to the soul
        // error.
        String check = "'event':'prediction_checked','predictedSoul':10,'actualSoul':13,";
        BabaYagaPredictionAnalytics.Snapshot stats = read(
                at(6, check + "'predictionId':1,'stage':'full','world':5,'predictedAstral':4,'actualAstral':4,'matched':true"),
                at(5, check + "'predictionId':2,'stage':'sample','world':5,'predictedAstral':4,'actualAstral':4,'matched':true"),
                at(4, check + "'predictionId':3,'stage':'full','world':5,'predictedAstral':4,'actualAstral':4,'matched':'yes'"),
                at(3, check + "'predictionId':4,'stage':'full','world':5,'predictedAstral':4,'matched':true"),
                at(2, check + "'predictionId':5,'stage':'probe','world':5,'trackAstral':false,'predictedAstral':4,'matched':false"),
                at(1, check + "'predictionId':6,'stage':'target','predictedAstral':4,'actualAstral':4,'matched':true"));
        // Prediction 1 (world 5) and prediction 6 (no world, so key 0) are correct and the probe
        // miss is incorrect. Sample stage, the string 'yes' and the missing actual astral are kept
        // out of accuracy.
        assertEquals(2, stats.correct);
        assertEquals(1, stats.incorrect);
        // All six checks compare soul (6 × 3 = 18), but only 1, 2, 3 and 6 have both astral
        // values.
        assertEquals(18, stats.soulError);
        assertEquals(6, stats.soulChecks);
        assertEquals(4, stats.astralChecks);
        assertEquals(1, stats.worlds.get(0).correct);
        assertEquals(1, stats.worlds.get(5).correct);
        String html = BabaYagaPredictionAnalytics.render(stats);
        assertTrue(html.contains("<td>10/4</td><td>13/—</td><td>Partial</td>"), html);
        assertTrue(html.contains("<td>10/—</td><td>13/—</td><td><font color=\"#FF5555\">Probe Miss</font></td>"), html);
        assertTrue(html.contains("<td>Learn</td>") && html.contains("Good OK"), html);
    }

    @Test
    void countsPurchasesPerWorld() throws IOException {
        String purchase = "'event':'purchase','quantity':";
        // Purchases with no world, world 0 or world -2 are left out even of the totals, so soul is
        // 3 + 2 from world 4. The negative quantity still creates world 6 but adds nothing.
        BabaYagaPredictionAnalytics.Snapshot stats = read(
                at(5, purchase + "3,'rune':'soul'"), at(5, purchase + "3,'rune':'soul','world':0"),
                at(5, purchase + "3,'rune':'soul','world':-2"), at(4, purchase + "3,'rune':'soul','world':4"),
                at(4, purchase + "2,'rune':'soul','world':4"), at(3, purchase + "7,'rune':'astral','world':4"),
                at(2, purchase + "-5,'rune':'soul','world':6"));
        assertEquals(5, stats.soul);
        assertEquals(7, stats.astral);
        assertEquals(Set.of(4, 6), stats.worlds.keySet());
        assertEquals(5, stats.worlds.get(4).soul);
        assertEquals(7, stats.worlds.get(4).astral);
        assertEquals(0, stats.worlds.get(6).soul);
    }

    @Test
    void groupsChecksByModel() throws IOException {
        String check = "'event':'prediction_checked','stage':'full',";
        // Prediction 1 takes model 2 and skipped 3 from its creation record. Prediction 2 names
        // model 4, and its goodStock false outweighs its good_stock reason. Predictions 3 and 4
        // have no version and fall under model 1.
        BabaYagaPredictionAnalytics.Snapshot stats = read(
                at(9, "'event':'prediction_created','predictionId':1,'stage':'full','modelVersion':2,'skipped':3"),
                at(8, check + "'predictionId':1,'reason':'good_stock'"),
                at(7, check + "'predictionId':2,'modelVersion':4,'goodStock':false,'reason':'good_stock'"),
                at(6, check + "'predictionId':3,'reason':'low_stock','skipped':1"),
                at(5, check + "'predictionId':4,'skipped':-1"));
        // Version 3 appears with no record naming it, as it does for a missing file.
        assertEquals(Set.of(1, 2, 3, 4), stats.models.keySet());
        BabaYagaPredictionAnalytics.ModelStats two = stats.models.get(2), four = stats.models.get(4), one = stats.models.get(1);
        assertEquals(1, two.good);
        assertEquals(3, two.skipped);
        assertEquals(1, two.hops);
        assertEquals(0, four.good);
        assertEquals(1, four.stockChecks);
        assertEquals(0, four.hops);
        assertEquals(0, one.good);
        assertEquals(1, one.stockChecks);
        assertEquals(1, one.hops);
    }

    @Test
    void listsTheTwelveNewestChecksFirst() throws IOException {
        List<String> lines = new ArrayList<>();
        // Thirteen checks aged 13 down to 1 minutes, each with world 100 + age, so a row's world
        // gives its age.
        for (int minutes = 13; minutes >= 1; minutes--) {
            lines.add(at(minutes, "'event':'prediction_checked','stage':'full','predictionId':" + minutes + ",'world':" + (100 + minutes)));
        }
        String html = BabaYagaPredictionAnalytics.render(read(lines.toArray(new String[0])));
        Matcher row = Pattern.compile("<tr><td>\\d\\d:\\d\\d</td><td>(\\d+)</td>").matcher(html);
        List<Integer> worlds = new ArrayList<>();
        while (row.find()) worlds.add(Integer.parseInt(row.group(1)));
        // Newest first, limited to twelve: the 13-minute-old check (world 113) is dropped.
        assertEquals(List.of(101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112), worlds);
    }
}
