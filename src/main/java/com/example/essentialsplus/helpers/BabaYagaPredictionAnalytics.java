/*
 * Reads a JSON-lines activity log of prediction and purchase events, folds the last 24 hours into
 * a Snapshot, and turns that Snapshot into an HTML page of tables. read parses each line into
 * creation, check, reset or purchase data, keyed by session and prediction id, then derives totals
 * per world and per model version; render only reads the finished Snapshot. A check takes its
 * model version and skip count from a creation record already read, so a creation line must come
 * before its check in the file for those fallbacks to apply. A bad line is skipped by itself,
 * while an I/O failure keeps what was counted so far and sets a flag that render shows.
 */
package com.example.essentialsplus.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BabaYagaPredictionAnalytics {
    private static final Logger log = LoggerFactory.getLogger(BabaYagaPredictionAnalytics.class);
    /**
     * Shows hour and minute in the JVM's default zone for the latest-checks table.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Gathers events in the window (now - 24h, now] into three maps, then counts from them, so a
     * later line for the same key replaces an earlier one.
     */
    static Snapshot read(Path file, Gson gson, long now) {
        Snapshot result = new Snapshot();
        // Seeding version 3 makes that row appear in the per-model table even with no checks;
        // render marks it with an asterisk.
        result.models.put(3, new ModelStats());
        // A missing file gives an empty snapshot with readFailed left false.
        if (!Files.exists(file)) return result;
        Map<String, Created> created = new HashMap<>();
        Map<String, Check> checks = new HashMap<>();
        Set<String> cancelled = new HashSet<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    JsonObject entry = gson.fromJson(line, JsonObject.class);
                    long at = number(entry, "atMillis", 0);
                    // With now = 100,000,000 only atMillis in (13,600,000, 100,000,000] is kept;
                    // exactly 24h old or future stamps are dropped, as are lines without atMillis
                    // once now is past the first day of the epoch.
                    if (at <= now - 86_400_000L || at > now) continue;
                    String event = string(entry, "event", "");
                    String key = predictionKey(entry);
                    if ("prediction_created".equals(event) && key != null) {
                        // A repeated creation for a key overwrites the earlier one, so
                        // created.size() counts distinct predictions.
                        created.put(key, new Created(entry));
                    } else if ("prediction_checked".equals(event) && key != null) {
                        // The creation lookup is null when the creation fell outside the window or
                        // comes later in the file; Check then uses its own defaults.
                        checks.put(key, new Check(entry, at, created.get(key)));
                    } else if ("prediction_reset".equals(event) && key != null) {
                        // A reset only changes the count of numerical predictions that were never
                        // checked; a checked prediction is counted normally even if reset.
                        cancelled.add(key);
                    } else if ("purchase".equals(event)) {
                        // Negative quantities are clamped to 0 so they cannot lower the totals.
                        long quantity = Math.max(0, number(entry, "quantity", 0));
                        int world = (int) number(entry, "world", 0);
                        // Purchases without a positive world are dropped from the overall totals
                        // as well as the per-world ones.
                        if (world <= 0) continue;
                        WorldStats stats = result.worlds.computeIfAbsent(world, ignored -> new WorldStats());
                        String rune = string(entry, "rune", "");
                        // The world entry already exists at this point, so a purchase of any other
                        // rune still adds a world row with zero totals.
                        if ("soul".equals(rune)) {
                            stats.soul += quantity;
                            result.soul += quantity;
                        } else if ("astral".equals(rune)) {
                            stats.astral += quantity;
                            result.astral += quantity;
                        }
                    }
                } catch (RuntimeException ignored) {
                    // A malformed historical record must not blank the entire panel.
                }
            }
        } catch (IOException ex) {
            // Lines read before the failure stay counted, and the totals below are still derived
            // from them.
            result.readFailed = true;
            log.warn("Unable to read Baba Yaga prediction analytics", ex);
        }
        result.created = created.size();
        for (Map.Entry<String, Created> entry : created.entrySet()) {
            // Search predictions are counted here and can also be counted as learning or pending
            // in the next step.
            if ("search".equals(entry.getValue().stage)) result.searching++;
            // Non-numerical predictions count as learning; numerical ones without a check are
            // cancelled if reset, otherwise pending; checked ones add nothing here.
            if (!entry.getValue().numerical) result.learning++;
            else if (!checks.containsKey(entry.getKey())) {
                if (cancelled.contains(entry.getKey())) result.cancelled++;
                else result.pending++;
            }
        }
        // Every check, including learning and partial ones, feeds the recent list and its model's
        // row, which is created for a version seen here for the first time.
        for (Check check : checks.values()) {
            result.recent.add(check);
            ModelStats model = result.models.computeIfAbsent(check.version, ignored -> new ModelStats());
            // Stock quality counts only when the check recorded it; null leaves both counters
            // alone.
            if (check.goodStock != null) {
                model.stockChecks++;
                if (check.goodStock) model.good++;
            }
            // -1 means the skip count is unknown, so those checks stay out of the skip average.
            if (check.skipped >= 0) {
                model.skipped += check.skipped;
                model.hops++;
            }
            // Absolute errors are summed even for partial checks; casting to long before
            // subtracting avoids int overflow, e.g. predicted 40, actual 43 adds 3.
            if (check.trackSoul && check.predictedSoul != null && check.actualSoul != null) {
                result.soulError += Math.abs((long) check.actualSoul - check.predictedSoul);
                result.soulChecks++;
            }
            if (check.trackAstral && check.predictedAstral != null && check.actualAstral != null) {
                result.astralError += Math.abs((long) check.actualAstral - check.predictedAstral);
                result.astralChecks++;
            }
            // Only checks that Check judged numerical with a boolean result count toward accuracy.
            if (check.matched == null) continue;
            // A check without a world field is counted under world 0.
            WorldStats stats = result.worlds.computeIfAbsent(check.world, ignored -> new WorldStats());
            if (check.matched) {
                result.correct++;
                stats.correct++;
                model.correct++;
            } else {
                result.incorrect++;
                stats.incorrect++;
                model.incorrect++;
            }
        }
        // Newest first, then everything past the twelfth entry is removed.
        result.recent.sort(Comparator.comparingLong((Check item) -> item.at).reversed());
        if (result.recent.size() > 12) result.recent.subList(12, result.recent.size()).clear();
        return result;
    }

    /**
     * Builds the page top to bottom: summary, per-model table, up to 12 latest checks, then
     * per-world table; the last two are left out when empty.
     */
    static String render(Snapshot stats) {
        StringBuilder html = new StringBuilder("<html><body>");
        html.append("<p><font color=\"#C8B99C\">Last 24 hours &bull; refreshes every 6 seconds</font></p>");
        if (stats.readFailed) html.append("<p><font color=\"#FF5555\">Unable to read the full activity log. Reopen to retry.</font></p>");
        // Used only to show the empty-state note; the accuracy row already shows a dash for zero.
        long verified = stats.correct + stats.incorrect;
        html.append(table()).append("<tr><th>Prediction results</th><th>Count</th></tr>");
        row(html, "Correct", colored(count(stats.correct), "#55E555"));
        row(html, "Incorrect", colored(count(stats.incorrect), "#FF5555"));
        row(html, "Accuracy", accuracy(stats.correct, stats.incorrect));
        row(html, "Predictions created", count(stats.created));
        row(html, "Learning hops", count(stats.learning));
        row(html, "Search hops", count(stats.searching));
        row(html, "Awaiting check / cancelled", count(stats.pending) + " / " + count(stats.cancelled));
        row(html, "Avg. error Soul / Astral", average(stats.soulError, stats.soulChecks) + " / " + average(stats.astralError, stats.astralChecks));
        row(html, "Bought Soul / Astral", count(stats.soul) + " / " + count(stats.astral));
        html.append("</table><p><font color=\"#C8B99C\"><small>Correct = all enabled runes predicted within 5. Partial and learning hops are excluded from accuracy. Rune errors include partial forecasts.</small></font></p>");
        if (verified == 0) html.append("<p>No numerical predictions checked yet.</p>");

        html.append("<p><b>By model</b></p>").append(table())
                .append("<tr><th>Model</th><th>OK / Miss</th><th>Accuracy</th><th>Good shops</th><th>Avg. skip</th></tr>");
        // Models are listed in ascending version order.
        stats.models.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            ModelStats model = entry.getValue();
            html.append("<tr><td>v").append(entry.getKey()).append(entry.getKey() == 3 ? "*" : "").append("</td><td>")
                    .append(model.correct).append(" / ").append(model.incorrect).append("</td><td>")
                    .append(accuracy(model.correct, model.incorrect)).append("</td><td>")
                    .append(accuracy(model.good, model.stockChecks - model.good)).append("</td><td>")
                    .append(average(model.skipped, model.hops)).append("</td></tr>");
        });
        html.append("</table><p><font color=\"#C8B99C\"><small>* Current model. Good shops = arrivals meeting your stock thresholds, including learning hops. Avg. skip = eligible worlds skipped per checked hop.</small></font></p>");

        if (!stats.recent.isEmpty()) {
            html.append("<p><b>Latest checks (up to 12)</b></p>").append(table())
                    .append("<tr><th>Time</th><th>World</th><th>Predicted</th><th>Actual</th><th>Result</th></tr>");
            for (Check check : stats.recent) {
                // Stage names map to short labels; any other stage, including sample, shows as
                // Learn.
                String stage = "full".equals(check.stage) ? "Full" : "target".equals(check.stage) ? "Good"
                        : "boundary".equals(check.stage) ? "Edge" : "search".equals(check.stage) ? "Search"
                        : "probe".equals(check.stage) ? "Probe" : "Learn";
                // Unjudged checks show a plain label by stage; judged ones combine the stage label
                // with OK or Miss, colored green or red.
                String outcome = check.matched == null ? ("search".equals(check.stage) ? "Search"
                        : "sample".equals(check.stage) ? "Learn" : "Partial")
                        : colored(stage + (check.matched ? " OK" : " Miss"), check.matched ? "#55E555" : "#FF5555");
                html.append("<tr><td>").append(TIME.format(Instant.ofEpochMilli(check.at))).append("</td><td>")
                        .append(check.world).append("</td><td>")
                        .append(stock(check.predictedSoul, check.predictedAstral, check))
                        .append("</td><td>").append(stock(check.actualSoul, check.actualAstral, check))
                        .append("</td><td>").append(outcome).append("</td></tr>");
            }
            html.append("</table><p><font color=\"#C8B99C\"><small>Stock columns: Soul / Astral; a dash marks a disabled or unknown rune.</small></font></p>");
        }

        if (!stats.worlds.isEmpty()) {
            html.append("<p><b>By world</b></p>").append(table())
                    .append("<tr><th>World</th><th>Soul</th><th>Astral</th><th>OK / Miss</th><th>Accuracy</th></tr>");
            // Worlds are listed in ascending number order.
            stats.worlds.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                WorldStats world = entry.getValue();
                html.append("<tr><td>").append(entry.getKey()).append("</td><td>").append(count(world.soul))
                        .append("</td><td>").append(count(world.astral)).append("</td><td>")
                        .append(world.correct).append(" / ").append(world.incorrect).append("</td><td>")
                        .append(accuracy(world.correct, world.incorrect)).append("</td></tr>");
            });
            html.append("</table>");
        }
        return html.append("</body></html>").toString();
    }

    /**
     * A dash stands in for a rune that is not tracked or has no value, so both columns always show
     * two parts.
     */
    private static String stock(Integer soul, Integer astral, Check check) {
        return (check.trackSoul && soul != null ? soul.toString() : "—") + "/"
                + (check.trackAstral && astral != null ? astral.toString() : "—");
    }

    private static String table() {
        return "<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">";
    }

    private static void row(StringBuilder html, String label, String value) {
        html.append("<tr><td>").append(label).append("</td><td>").append(value).append("</td></tr>");
    }

    private static String colored(String value, String color) {
        return "<font color=\"" + color + "\">" + value + "</font>";
    }

    private static String count(long value) {
        // Locale.ROOT keeps grouping the same on every machine, e.g. 12345 shows as 12,345.
        return String.format(Locale.ROOT, "%,d", value);
    }

    private static String accuracy(long correct, long incorrect) {
        // For example 7 correct and 3 incorrect gives 70.0%; no results gives a dash instead of
        // dividing by zero.
        return correct + incorrect == 0 ? "—" : String.format(Locale.ROOT, "%.1f%%", 100.0 * correct / (correct + incorrect));
    }

    private static String average(long sum, long total) {
        // Returns a dash when nothing was counted, otherwise the mean to one decimal, e.g. 9 over
        // 2 gives 4.5.
        return total == 0 ? "—" : String.format(Locale.ROOT, "%.1f", sum / (double) total);
    }

    private static String predictionKey(JsonObject entry) {
        JsonElement id = entry.get("predictionId");
        // Prefixing the session keeps equal ids from different sessions apart; lines without a
        // session share the prefix "legacy".
        return id == null || id.isJsonNull() ? null : string(entry, "session", "legacy") + ":" + id.getAsString();
    }

    private static long number(JsonObject entry, String key, long fallback) {
        JsonElement value = entry.get(key);
        // A non-numeric value throws here, and read's per-line catch skips that line.
        return value == null || value.isJsonNull() ? fallback : value.getAsLong();
    }

    private static Integer optionalNumber(JsonObject entry, String key) {
        JsonElement value = entry.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsInt();
    }

    private static String string(JsonObject entry, String key, String fallback) {
        JsonElement value = entry.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private static boolean enabled(JsonObject entry, String key) {
        JsonElement value = entry.get(key);
        // A missing or null flag counts as enabled.
        return value == null || value.isJsonNull() || value.getAsBoolean();
    }

    /**
     * Holds what a creation line records, for classifying predictions and giving defaults to later
     * checks.
     */
    private static final class Created {
        final String stage;
        final boolean numerical;
        final int version;
        final int skipped;

        Created(JsonObject entry) {
            stage = string(entry, "stage", "sample");
            JsonElement forecast = entry.get("numerical");
            // Without an explicit flag, any stage other than sample counts as a numerical
            // forecast.
            numerical = forecast == null || forecast.isJsonNull() ? !"sample".equals(stage) : forecast.getAsBoolean();
            // Version 1 and skip -1 are the defaults when the creation line omits them.
            version = (int) number(entry, "modelVersion", 1);
            skipped = (int) number(entry, "skipped", -1);
        }
    }

    /**
     * Counters and tables filled only by read and shown by render; it starts all zero and empty.
     */
    static final class Snapshot {
        long created;
        long correct;
        long incorrect;
        long learning;
        long searching;
        long pending;
        long cancelled;
        long soul;
        long astral;
        long soulError;
        long astralError;
        long soulChecks;
        long astralChecks;
        boolean readFailed;
        final List<Check> recent = new ArrayList<>();
        final Map<Integer, WorldStats> worlds = new HashMap<>();
        final Map<Integer, ModelStats> models = new HashMap<>();
    }

    /**
     * Per-model counts; good and stockChecks give the good-shop rate, skipped and hops the average
     * skip.
     */
    static final class ModelStats {
        long correct;
        long incorrect;
        long good;
        long stockChecks;
        long skipped;
        long hops;
    }

    static final class WorldStats {
        /**
         * Per-world purchase totals and judged check results.
         */
        long soul, astral, correct, incorrect;
    }

    /**
     * One checked prediction as shown in the latest-checks table and counted in the totals.
     */
    private static final class Check {
        final long at;
        final int world;
        final String stage;
        final boolean trackSoul;
        final boolean trackAstral;
        final Integer predictedSoul, predictedAstral, actualSoul, actualAstral;
        final Boolean matched;
        final int version;
        final int skipped;
        final Boolean goodStock;

        Check(JsonObject entry, long at, Created created) {
            this.at = at;
            world = (int) number(entry, "world", 0);
            stage = string(entry, "stage", "sample");
            // The check's own value wins, then the creation's, then the default 1 (or -1 for
            // skipped).
            version = (int) number(entry, "modelVersion", created == null ? 1 : created.version);
            skipped = (int) number(entry, "skipped", created == null ? -1 : created.skipped);
            JsonElement good = entry.get("goodStock");
            String reason = string(entry, "reason", "");
            // An explicit boolean wins; otherwise an empty reason gives null, "good_stock" gives
            // true and any other reason false.
            goodStock = (good != null && good.isJsonPrimitive() && good.getAsJsonPrimitive().isBoolean())
                    ? Boolean.valueOf(good.getAsBoolean())
                    : (reason.isEmpty() ? null : Boolean.valueOf("good_stock".equals(reason)));
            trackSoul = enabled(entry, "trackSoul");
            trackAstral = enabled(entry, "trackAstral");
            predictedSoul = optionalNumber(entry, "predictedSoul");
            predictedAstral = optionalNumber(entry, "predictedAstral");
            actualSoul = optionalNumber(entry, "actualSoul");
            actualAstral = optionalNumber(entry, "actualAstral");
            JsonElement outcome = entry.get("matched");
            // Numerical means at least one tracked rune, a stage other than sample, and both
            // predicted and actual values for each tracked rune.
            boolean numerical = (trackSoul || trackAstral) && !"sample".equals(stage)
                    && (!trackSoul || (predictedSoul != null && actualSoul != null))
                    && (!trackAstral || (predictedAstral != null && actualAstral != null));
            // When the check is not numerical or matched is not a JSON boolean, this is null,
            // which keeps the check out of accuracy and shows it as Search, Learn or Partial.
            matched = numerical && outcome != null && outcome.isJsonPrimitive()
                    && outcome.getAsJsonPrimitive().isBoolean() ? outcome.getAsBoolean() : null;
        }
    }
}
