/*
 * Counts down cooldowns kept in two shared static maps whose values are ticks left. start
 * schedules one repeating task that, every 900 ms after a 900 ms first delay, lowers each count
 * above 1 and drops keys at 1 or below.
 */
package solroFen.srLegsini.FastLogin.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class CacheDecayTask {

    public static Map<String, Integer> mainCommandCooldowns = new HashMap<>();
    public static Map<String, Integer> cooldowns = new HashMap<>();

    public static void start() {

        // Example: a value of 3 becomes 2, then 1, then is removed on the third tick, about 2.7 s
        // after it was set.
        MessageUtils.getExecutor().scheduleAtFixedRate(() -> {
            if (!mainCommandCooldowns.isEmpty()) {
                for (String key : new ArrayList<>(mainCommandCooldowns.keySet())) {
                    if (mainCommandCooldowns.get(key) > 1) {

                        // This three-argument replace only writes when the stored value still
                        // equals the one just read.
                        mainCommandCooldowns.replace(key, mainCommandCooldowns.get(key), mainCommandCooldowns.get(key) - 1);
                    } else {
                        // The loop walks a copy of the keys, so removing here does not stop it.
                        mainCommandCooldowns.remove(key);
                    }
                }
            }

            if (!cooldowns.isEmpty()) {
                for (String key : new ArrayList<>(cooldowns.keySet())) {
                    if (cooldowns.get(key) > 1) {

                        cooldowns.replace(key, cooldowns.get(key), cooldowns.get(key) - 1);
                    } else {
                        cooldowns.remove(key);
                    }
                }
            }

        }, 900, 900, TimeUnit.MILLISECONDS);

    }

}
