/*
 * Holds one snapshot of the arena scoreboard: both team scores, up to four player names per team
 * and a short status text. The compact constructor normalizes every value, so instances built
 * directly or read back from JSON obey the same limits. IDLE is the blank board used when no match
 * data applies.
 */
package com.jalsaza.stadium;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public record StadiumScore(int red, int blue, List<String> redNames, List<String> blueNames, String status) {
    public static final StadiumScore IDLE = new StadiumScore(0, 0, List.of(), List.of(), "READY");

    public StadiumScore {
        // Scores are clamped to 0 through 4, so 7 becomes 4 and -1 becomes 0.
        red = Math.clamp(red, 0, 4);
        blue = Math.clamp(blue, 0, 4);
        redNames = cleanNames(redNames);
        blueNames = cleanNames(blueNames);
        // Status keeps at most its first 32 characters.
        status = status.length() <= 32 ? status : status.substring(0, 32);
    }

    private static List<String> cleanNames(List<String> names) {
        // The limit of four applies before filtering, so ["a b", "!!"] becomes ["ab"], and four
        // inputs may yield fewer names; each kept name is cut to 16 characters.
        return names.stream().limit(4).map(name -> name.replaceAll("[^A-Za-z0-9_]", ""))
                .map(name -> name.substring(0, Math.min(16, name.length()))).filter(name -> !name.isEmpty()).toList();
    }

    public List<String> winningNames() {
        // Only the exact texts "RED WINS" and "BLUE WINS" name a winner; any other status returns
        // an empty list.
        return switch (status) {
            case "RED WINS" -> redNames;
            case "BLUE WINS" -> blueNames;
            default -> List.of();
        };
    }

    public JsonObject write() {
        JsonObject json = new JsonObject();
        json.addProperty("red", red);
        json.addProperty("blue", blue);
        JsonArray redPlayers = new JsonArray();
        redNames.forEach(redPlayers::add);
        JsonArray bluePlayers = new JsonArray();
        blueNames.forEach(bluePlayers::add);
        json.add("redNames", redPlayers);
        json.add("blueNames", bluePlayers);
        json.addProperty("status", status);
        return json;
    }

    public static StadiumScore read(JsonObject json) {
        // Values pass through the compact constructor, so oversized JSON is clamped and truncated
        // on read; a missing key makes Gson return null and the read fails.
        return new StadiumScore(json.get("red").getAsInt(), json.get("blue").getAsInt(),
                json.getAsJsonArray("redNames").asList().stream().map(value -> value.getAsString()).toList(),
                json.getAsJsonArray("blueNames").asList().stream().map(value -> value.getAsString()).toList(),
                json.get("status").getAsString());
    }
}
