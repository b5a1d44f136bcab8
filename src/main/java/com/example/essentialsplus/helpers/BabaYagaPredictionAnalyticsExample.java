package com.example.essentialsplus.helpers;

import com.google.gson.Gson;

import java.nio.file.Path;

/**
 * Example: prints the HTML summary of the activity log named by the first argument.
 */
final class BabaYagaPredictionAnalyticsExample {
    public static void main(String[] args) {
        BabaYagaPredictionAnalytics.Snapshot snapshot =
                BabaYagaPredictionAnalytics.read(Path.of(args[0]), new Gson(), System.currentTimeMillis());
        System.out.println(BabaYagaPredictionAnalytics.render(snapshot));
    }
}
