/*
 * Loads each class's member records from "<className>_MEMBERS.tsv" in a base directory and caches
 * the parsed ClassIntrospector by class name. The static helpers go through a shared instance that
 * is created lazily, with its directory taken from Config on the first call. getMethodInfo finds
 * the declaring class's records and looks up the signature produced by IntrospectUtils.signature.
 */
package net.bellavo.kapt.api;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.bellavo.kapt.config.Config;
import net.bellavo.kapt.util.IntrospectUtils;

import org.apiguardian.api.API;

/**
 * Access to collected information about classes and their members.
 */
@API(status = API.Status.MAINTAINED, since = "0.1.2")
public class IntrospectorFactory {

    /**
     * Set on the first getInstance call; later Config changes do not move its directory.
     */
    private static IntrospectorFactory instance;

    private final File basedir;
    /**
     * Each file is read at most once per factory. A failed read stores nothing, so the next call
     * tries again.
     */
    private Map<String, ClassIntrospector> classes = new LinkedHashMap<>();

    public IntrospectorFactory(File basedir) {
        this.basedir = basedir;
    }

    public static IntrospectorFactory getInstance() {
        if (instance == null) {
            final File basedir = Config.getInstance().getReportDirectory();
            instance = new IntrospectorFactory(basedir);
        }
        return instance;
    }

    public ClassIntrospector getClassInfo(final String className) throws IOException {
        ClassIntrospector classInfo = classes.get(className);
        if (classInfo == null) {
            final File file = new File(basedir, className + "_MEMBERS.tsv");
            // A missing file surfaces as an IOException to the caller, unlike AnnotationLookup,
            // which returns an empty list.
            final List<String> lines = Files.readAllLines(file.toPath(), Charset.forName("UTF-8"));
            classInfo = new ClassIntrospector(lines);
            classes.put(className, classInfo);
        }
        return classInfo;
    }

    public static ClassIntrospector getClassInfo(final Class clazz) throws IOException {
        // Class.getName gives the binary name, so a nested class "pkg.Outer$Inner" maps to
        // "pkg.Outer$Inner_MEMBERS.tsv".
        return getInstance().getClassInfo(clazz.getName());
    }

    public static Optional<MethodInfo> getMethodInfo(final Method method) throws IOException {
        final ClassIntrospector classInfo = getClassInfo(method.getDeclaringClass());
        final String signature = IntrospectUtils.signature(method);
        return classInfo.getMethod(signature);
    }


}
