/*
 * Reads annotation reports from the configured report directory and turns their lines back into
 * reflection objects. Both lookups open the file named after the annotation type plus ".tsv",
 * return an empty list if it does not exist, and read every line as UTF-8. A class entry is a line
 * "CLASS:name" with no tab. A member entry adds a tab and a "FIELD:" or "METHOD:" column after the
 * class column. For methods, a plain signature is rebuilt from the recorded text and compared with
 * IntrospectUtils.signature of each declared method.
 */
package net.bellavo.kapt.api;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Member;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.bellavo.kapt.config.Config;
import net.bellavo.kapt.util.IntrospectUtils;

import org.apiguardian.api.API;

/**
 * Searching TSV files for entries of various concepts.
 */
@API(status = API.Status.MAINTAINED, since = "0.1.2")
public class AnnotationLookup {

    /**
     * Prefixes that mark what a column holds; in member entries the second column follows a tab.
     */
    private static final String CLASS_PREFIX = "CLASS:";
    private static final String FIELD_PREFIX = "FIELD:";
    private static final String METHOD_PREFIX = "METHOD:";

    /**
     * Uses Class.forName, which loads and initializes each listed class. A missing class or a read
     * error becomes an IllegalStateException.
     */
    public static List<Class> getClassesAnnotatedBy(final String annotationTypeName) {
        try {
            final File dir = Config.getInstance().getReportDirectory();
            final File file = new File(dir, annotationTypeName + ".tsv");
            if (!file.exists()) {
                return Collections.emptyList();
            }
            final List<String> lines = Files.readAllLines(file.toPath(), Charset.forName("UTF-8"));
            final List<Class> result = new ArrayList<>(lines.size());
            for (final String line : lines) {
                // Lines with a tab are member entries that share the class prefix, so they are
                // skipped here, as is any line with another prefix.
                if (!line.startsWith(CLASS_PREFIX) || line.contains("\t")) {
                    continue;
                }
                // For example, "CLASS:com.example.Foo" gives "com.example.Foo".
                final String className = line.substring(CLASS_PREFIX.length());
                result.add(Class.forName(className));
            }
            return result;
        }
        catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<Member> getMembersAnnotatedBy(final String annotationTypeName) {
        try {
            final File dir = Config.getInstance().getReportDirectory();
            final File file = new File(dir, annotationTypeName + ".tsv");
            if (!file.exists()) {
                return Collections.emptyList();
            }
            final List<String> lines = Files.readAllLines(file.toPath(), Charset.forName("UTF-8"));
            final List<Member> result = new ArrayList<>(lines.size());
            for (final String line : lines) {
                if (!line.startsWith(CLASS_PREFIX)) {
                    continue;
                }
                final String[] cols = line.split("\t");
                // Only exact class-plus-member pairs are used; lines with more or fewer columns
                // are skipped.
                if (cols.length != 2) {
                    continue;
                }
                final String className = cols[0].substring(CLASS_PREFIX.length());
                final String memberCol = cols[1];
                try {
                    final Class<?> clazz = Class.forName(className);
                    final Member member;
                    if (memberCol.startsWith(FIELD_PREFIX)) {
                        final String fieldName = memberCol.substring(FIELD_PREFIX.length());
                        // getDeclaredField finds only fields declared directly on this class, not
                        // inherited ones.
                        member = clazz.getDeclaredField(fieldName);
                    } else if (memberCol.startsWith(METHOD_PREFIX)) {
                        // The method name is everything before the first "(".
                        final String methodName = memberCol.substring(METHOD_PREFIX.length()).replaceAll("\\(.*", "");
                        // For example, "METHOD:run(@javax.annotation.Nonnull
                        // java.util.List<java.lang.String>,int...)" has its annotation stripped
                        // and "int..." becomes "int[]", leaving
                        // "(java.util.List<java.lang.String>,int[])".
                        String params = memberCol.substring(METHOD_PREFIX.length() + methodName.length())
                                .replaceAll("@[\\w.$]+(\\([^)]*\\))? ", "").replace("...", "[]");
                        // Each pass removes only the innermost angle-bracket pairs, so nested
                        // generics need several passes. The example above becomes
                        // "run(java.util.List,int[])".
                        while (params.contains("<")) {
                            params = params.replaceAll("<[^<>]*>", "");
                        }
                        final String signature = methodName + params;
                        // If no declared method matches, NoSuchMethodException is thrown and then
                        // caught below, so the entry is skipped.
                        member = Arrays.stream(clazz.getDeclaredMethods())
                                .filter(m -> IntrospectUtils.signature(m).equals(signature))
                                .findFirst()
                                .orElseThrow(NoSuchMethodException::new);
                    } else {
                        continue;
                    }
                    result.add(member);
                }
                catch (ClassNotFoundException e) {
                    // An unknown class is fatal, while an unresolved field or method is only
                    // skipped.
                    throw new IllegalStateException(String.format("'%s' ... while processing %s, %s",
                        e.getMessage(), className, memberCol), e);
                }
                catch (NoSuchFieldException | NoSuchMethodException e) {
                    // members that cannot be resolved are skipped
                }
            }
            return result;
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
