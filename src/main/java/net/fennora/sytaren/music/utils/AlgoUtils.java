package net.fennora.sytaren.music.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Shuffled play order for random play.
 */
public class AlgoUtils {
    private static final Random RANDOM = new Random();

    /**
     * count distinct numbers from [min, max] in random order, with first (when it lies in the
     * range) put at the front, so the song playing now stays the first of the shuffled order.
     */
    public static List<Integer> getRandoms(int min, int max, int first, int count) {
        List<Integer> all = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            all.add(i);
        }
        // Shuffle first, then move first to the front, so the rest stay random. E.g. min 0, max 4,
        // first 2, count 3 gives [2, a, b].
        Collections.shuffle(all, RANDOM);
        if (first >= min && first <= max) {
            // Boxed so remove drops the value, not the element at index first.
            all.remove(Integer.valueOf(first));
            all.add(0, first);
        }
        // count is capped at the range size; zero or negative count, or min > max, gives an empty
        // list.
        return new ArrayList<>(all.subList(0, Math.max(0, Math.min(count, all.size()))));
    }
}
