/*
 * Turns recognised sentences into a TrainInfo by taking the longest known word at each position of
 * a sentence. Known words come from the SynonymProcess table, flattened into a map from spoken
 * form to canonical name. Matches that name a train class are collected into a class string, and
 * every other match is a station. Sentences are tried in order, and the first one with a station
 * decides the result, including its time from TimeNormalizer.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.time.TimeNormalizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Reads stations, train class and time from recognised sentences. Every synonym key is a station
 * except the train classes below.
 */
public class IntentionParser {
    static final List<String> TRAIN_CLASSES = Arrays.asList("自強", "莒光", "復興", "區間", "普悠瑪", "太魯閣");

    /**
     * The first sentence naming a station wins: with two stations the first is the departure, with
     * one it is the destination when "到" comes before it. Classes found are joined with "|".
     * Returns null when no sentence names a station.
     */
    public TrainInfo parseSentence(SynonymProcess sp, ArrayList<String> sentences) {
        HashMap<String, String> words = new HashMap<String, String>(); // spoken form -> canonical name
        HashMap<String, ArrayList<String>> synonyms = sp.getSynonymSet();
        for (String key : synonyms.keySet()) {
            // Each canonical name also matches itself; a synonym listed under two keys maps to
            // whichever key is iterated last.
            words.put(key, key);
            for (String v : synonyms.get(key))
                if (!v.isEmpty())
                    words.put(v, key);
        }
        for (String sentence : sentences) {
            ArrayList<String> stations = new ArrayList<String>();
            ArrayList<Integer> positions = new ArrayList<Integer>();
            StringBuilder classes = new StringBuilder();
            int i = 0;
            while (i < sentence.length()) {
                String found = null;
                // Every known word is tried at this index and the longest wins, so a longer
                // station name is not split by a shorter name inside it; with no match the scan
                // moves on one character.
                for (String w : words.keySet())
                    if (sentence.startsWith(w, i) && (found == null || w.length() > found.length()))
                        found = w;
                if (found == null) {
                    i++;
                    continue;
                }
                String name = words.get(found);
                if (TRAIN_CLASSES.contains(name)) {
                    if (classes.indexOf(name) < 0)
                        classes.append(classes.length() > 0 ? "|" : "").append(name);
                } else {
                    stations.add(name);
                    positions.add(i);
                }
                // Skipping the whole match keeps its inner characters from matching again.
                i += found.length();
            }
            if (stations.isEmpty())
                continue;
            TrainInfo info = new TrainInfo();
            if (stations.size() > 1) {
                info.fromStation = stations.get(0);
                info.toStation = stations.get(1);
            } else if (sentence.substring(0, positions.get(0)).contains("到")) {
                info.toStation = stations.get(0);
            } else {
                info.fromStation = stations.get(0);
            }
            info.trainClass = classes.toString();
            info.time = TimeNormalizer.parse(sentence);
            return info;
        }
        return null;
    }
}
