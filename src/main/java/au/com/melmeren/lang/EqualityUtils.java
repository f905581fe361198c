/*
 * Static helpers for comparing objects by structure. deepEquals chooses a comparison by type:
 * sets, lists and maps are compared element by element, each inside a CyclicEquality so containers
 * that reach themselves still terminate, numbers are compared by their double value, and anything
 * else uses equals. collectionsEqual is a plain positional comparison without that recursion.
 */
package au.com.melmeren.lang;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class EqualityUtils {
    /**
     * The cycle guard only helps when the objects' own equals methods call back into
     * recursiveEquals for nested pairs.
     */
    public static boolean recursiveEquals(Object obj, Object obj2) {
        return new CyclicEquality(obj, obj2) {
            @Override
            protected boolean valuesEqual(Object obj3, Object obj4) {
                return obj3.equals(obj4);
            }
        }.isEqualTo();
    }

    public static boolean equalsNullSafe(Object obj, Object obj2) {
        return obj == obj2 || (obj != null && obj2 != null && obj.equals(obj2));
    }

    public static boolean deepEquals(Object obj, Object obj2) {
        if ((obj instanceof Set) && (obj2 instanceof Set)) {
            return setsEqual((Set) obj, (Set) obj2);
        }
        if ((obj instanceof List) && (obj2 instanceof List)) {
            return listsEqual((List) obj, (List) obj2);
        }
        if ((obj instanceof Map) && (obj2 instanceof Map)) {
            return mapsEqual((Map) obj, (Map) obj2);
        }
        if ((obj instanceof Number) && (obj2 instanceof Number)) {
            // Integer 1 and Long 1L are equal here as 1.0 == 1.0, but NaN is never equal, not even
            // to the same instance.
            return ((Number) obj).doubleValue() == ((Number) obj2).doubleValue();
        }
        // Mixed kinds, such as a Set against a List, fall through to plain equals.
        return (obj == null && obj2 == null) || (obj != null && obj.equals(obj2));
    }

    public static boolean setsEqual(Set set, Set set2) {
        if (set == null && set2 == null) {
            return true;
        }
        if ((set == null) != (set2 == null)) {
            return false;
        }
        if (set.size() != set2.size()) {
            return false;
        }
        return new CyclicEquality(set, set2) {
            @Override
            protected boolean valuesEqual(Object obj, Object obj2) {
                return setsEqual((Set) obj, (Set) obj2);
            }

            protected boolean setsEqual(Set set3, Set set4) {
                // unmatched starts as a copy of set4, and each of its elements that some element
                // of set3 deep-equals is removed.
                HashSet unmatched = new HashSet(set4);
                Iterator it = set3.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    boolean matched = false;
                    // Example: {1, 2} against {1L, 2L}: 1 matches 1L and 2 matches 2L, unmatched
                    // empties, and the sets count as equal, which equals would deny.
                    for (Object obj : set4) {
                        if (EqualityUtils.deepEquals(next, obj)) {
                            unmatched.remove(obj);
                            matched = true;
                        }
                    }
                    if (!matched) {
                        return false;
                    }
                }
                // True when every element of each set deep-equals at least one element of the other.
                return unmatched.isEmpty();
            }
        }.isEqualTo();
    }

    public static boolean listsEqual(List list, List list2) {
        return new CyclicEquality(list, list2) {
            @Override
            protected boolean valuesEqual(Object obj, Object obj2) {
                return listsEqual((List) obj, (List) obj2);
            }

            protected boolean listsEqual(List list3, List list4) {
                // Order matters: elements are compared index by index after the sizes agree.
                if (list3.size() != list4.size()) {
                    return false;
                }
                for (int i = 0; i < list3.size(); i++) {
                    if (!EqualityUtils.deepEquals(list3.get(i), list4.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }.isEqualTo();
    }

    public static boolean mapsEqual(Map map, Map map2) {
        return new CyclicEquality(map, map2) {
            @Override
            protected boolean valuesEqual(Object obj, Object obj2) {
                return mapsEqual((Map) obj, (Map) obj2);
            }

            protected boolean mapsEqual(Map map3, Map map4) {
                if (map3.size() != map4.size()) {
                    return false;
                }
                for (Map.Entry entry : (Set<Map.Entry>) map3.entrySet()) {
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    // Each key of map3 is looked up in map4 by a linear scan with deepEquals, so
                    // {1: "a"} equals {1L: "a"}.
                    Iterator it = map4.entrySet().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            Map.Entry entry2 = (Map.Entry) it.next();
                            Object key2 = entry2.getKey();
                            Object value2 = entry2.getValue();
                            if (!EqualityUtils.deepEquals(key, key2)) {
                                continue;
                            }
                            if (EqualityUtils.deepEquals(value, value2)) {
                                break;
                            }
                            // The first matching key decides: a differing value means the maps differ.
                            return false;
                        } else {
                            return false;
                        }
                    }
                }
                return true;
            }
        }.isEqualTo();
    }

    /**
     * Both collections must be non-null; elements are paired by iteration order and compared with
     * equals, so 1 and 1L differ here.
     */
    public static boolean collectionsEqual(Collection collection, Collection collection2) {
        Object[] array = collection.toArray();
        Object[] array2 = collection2.toArray();
        if (array.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array.length; i++) {
            if (!equalsNullSafe(array[i], array2[i])) {
                return false;
            }
        }
        return true;
    }
}
