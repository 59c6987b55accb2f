/*
 * Emptiness checks for strings and ArrayLists where null counts as empty. This makes isEmpty and
 * isNotEmpty exact opposites, and the same holds for isListEmpty and hasItems.
 */
package unnamed;

import java.util.ArrayList;

public class ValueChecks {

    public static boolean isNotEmpty(String target) {
        return target != null && target.length() > 0;
    }

    public static boolean isEmpty(String target) {
        return target == null || target.length() < 1;
    }

    public static boolean hasItems(ArrayList<?> array) {
        return array != null && array.size() > 0;
    }

    public static boolean isListEmpty(ArrayList<?> array) {
        return array == null || array.size() < 1;
    }

}
