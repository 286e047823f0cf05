package talveno.minecraft.terrain3d.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectSearcher {

    /**
     * Searches an object graph for objects whose string form contains the target string.
     * 
     * @param root The root object to start searching from.
     * @param target The string to look for.
     * @param maxDepth Maximum recursion depth.
     * @return A list of "paths" (e.g., "chunkData.offset") where the target was found.
     */
    public static List<String> findPaths(Object root, String target, int maxDepth) {
        List<String> results = new ArrayList<>();
        // IdentityHashMap prevents infinite loops by tracking visited objects by reference
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        
        search(root, target, "", 0, maxDepth, visited, results);
        return results;
    }

    private static void search(Object obj, String target, String path, int depth, int maxDepth, 
                              Set<Object> visited, List<String> results) {
        // The root is at depth 0, so a maxDepth of 0 checks only the root itself.
        if (obj == null || depth > maxDepth) {
            return;
        }

        // Avoid infinite loops
        if (visited.contains(obj)) {
            return;
        }
        // An object is marked when it is first reached, so an object reachable by several routes
        // is reported under only the first path found.
        visited.add(obj);

        // 1. Check if the object's toString() contains the string
        if (obj.toString().contains(target)) {
            results.add(path.isEmpty() ? "<root>" : path);
        }

        Class<?> clazz = obj.getClass();

        // 2. Handle arrays, collections and maps
        if (clazz.isArray()) {
            int len = Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                Object val = Array.get(obj, i);
                search(val, target, path + "[" + i + "]", depth + 1, maxDepth, visited, results);
            }
            return;
        }

        // Indices follow iteration order, which for unordered sets depends on the implementation.
        if (obj instanceof Iterable<?> iterable) {
            int i = 0;
            for (Object item : iterable) {
                search(item, target, path + "[" + i + "]", depth + 1, maxDepth, visited, results);
                i++;
            }
            return;
        }

        if (obj instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String keyStr = String.valueOf(entry.getKey());
                // Map keys are searched too, and their paths are tagged {key:...} to tell them
                // apart from values.
                search(entry.getKey(), target, path + "{key:" + keyStr + "}", depth + 1, maxDepth, visited, results);
                search(entry.getValue(), target, path + "[" + keyStr + "]", depth + 1, maxDepth, visited, results);
            }
            return;
        }

        // 3. Recurse through fields for custom objects
        // Skip primitives, enums and JDK types
        if (clazz.isPrimitive() || clazz.isEnum() || clazz.getName().startsWith("java.")) {
            return;
        }

        // getDeclaredFields returns only fields declared on this class, not inherited ones, but it
        // includes static fields.
        for (Field field : clazz.getDeclaredFields()) {
            // Skip fields declared with JDK types, except strings, collections and maps, which are
            // searched like the values above
            Class<?> type = field.getType();
            if (type.getName().startsWith("java.") && type != String.class
                    && !Iterable.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type)) {
                continue;
            }

            field.setAccessible(true);
            try {
                Object val = field.get(obj);
                String newPath = path.isEmpty() ? field.getName() : path + "." + field.getName();
                search(val, target, newPath, depth + 1, maxDepth, visited, results);
            } catch (IllegalAccessException e) {
                // Ignore inaccessible fields
            }
        }
    }
}
