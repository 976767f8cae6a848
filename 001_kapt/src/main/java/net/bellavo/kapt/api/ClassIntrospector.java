/*
 * Parses the tab-separated member records of one class and answers lookups by field name or by
 * exact method signature. Each line is split into at most five columns: kind, id, comma-separated
 * argument names, type text, and comma-separated type parameters. Method and field records are
 * stored by id. Constructor records are dropped, and any other kind aborts parsing with an
 * IllegalStateException.
 */
package net.bellavo.kapt.api;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apiguardian.api.API;

/**
 * Introspection of a class.
 */
@API(status = API.Status.MAINTAINED, since = "0.1.2")
public class ClassIntrospector {

    /**
     * Insertion-ordered maps keyed by id; a repeated id overwrites the earlier record.
     */
    private final Map<String, MethodInfo> methods = new LinkedHashMap<>();
    private final Map<String, FieldInfo> fields = new LinkedHashMap<>();

    ClassIntrospector(List<String> lines) {
        for (String line : lines) {
            // The limit of five keeps any further tabs inside the last column. A line with fewer
            // than three columns fails at cols[2], and method and field lines need all five.
            final String[] cols = line.split("\t", 5);
            final String type = cols[0];
            final String id = cols[1];
            final String argNames = cols[2];
            switch (type) {
                case "CONSTRUCTOR":
                    // records of this type are not used at this time
                    break;
                case "METHOD": {
                    final MethodInfo info = new MethodInfo(
                        id,
                        id.replaceAll("\\(.*", ""),
                        Arrays.asList(argNames.split(",")),
                        cols[3],
                        Arrays.asList(cols[4].split(","))
                    );
                    methods.put(id, info);
                    break;
                }
                case "FIELD": {
                    final FieldInfo info = new FieldInfo(
                        id,
                        cols[3],
                        Arrays.asList(cols[4].split(","))
                    );
                    fields.put(id, info);
                    break;
                }
                default:
                    throw new IllegalStateException(String.format(
                        "cannot parse type '%s' in record '%s'",
                        type, line));
            }
        }
    }

    /**
     * The lookup key must equal the stored id exactly.
     */
    public Optional<FieldInfo> getField(final String name) {
        return Optional.ofNullable(fields.get(name));
    }

    public Optional<MethodInfo> getMethod(final String signature) {
        return Optional.ofNullable(methods.get(signature));
    }

}
