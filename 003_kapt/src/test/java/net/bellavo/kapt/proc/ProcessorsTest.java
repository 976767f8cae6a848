/*
 * Runs javac in-process on small fixture sources so that the kapt processors run, then checks the
 * report files they write. compile writes each source under the temp folder and compiles it
 * through a file manager whose class loader holds the processor and Config classes. It then
 * returns only the error messages. The report folder depends on a kapt.properties or a .git found
 * above the class output folder, so each test creates one of these before it compiles.
 */
package net.bellavo.kapt.proc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.annotation.processing.Processor;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import javax.validation.Valid;

import net.bellavo.kapt.config.Config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compiles fixture sources with javac, which finds the processors by their service file.
 */
class ProcessorsTest {

    /**
     * Mark is allowed on types, fields, methods and parameters, so Item can use it on each kind of
     * element that the collector records.
     */
    private static final String MARK = "package demo;\n"
            + "@java.lang.annotation.Target({java.lang.annotation.ElementType.TYPE, java.lang.annotation.ElementType.FIELD,"
            + " java.lang.annotation.ElementType.METHOD, java.lang.annotation.ElementType.PARAMETER})\n"
            + "public @interface Mark {}\n";

    /**
     * Item carries Mark on the class, the field name, the method find and the parameter tags.
     * delete has Mark only on a parameter, and it also has a Valid annotation on id.
     */
    private static final String ITEM = "package demo;\n"
            + "import java.util.*;\n"
            + "@Mark public class Item {\n"
            + "    @Mark String name;\n"
            + "    @Mark public List<String> find(long id, Map<String, Integer> filter) { return null; }\n"
            + "    public void delete(@javax.validation.Valid long id, @Mark String[] tags) {}\n"
            + "}\n";

    /**
     * JUnit gives each test a fresh empty folder, so no test sees another test's kapt.properties
     * or .git.
     */
    @TempDir
    Path tmp;

    @Test
    void collectAnnotations() throws Exception {
        // kapt.properties sits in tmp, above tmp/classes; report.directory resolves against its
        // folder, which gives tmp/reports.
        write("kapt.properties", "report.directory=reports\n");
        assertTrue(compile(tmp.resolve("classes").toString(), MARK, ITEM).isEmpty());

        final File reports = tmp.resolve("reports").toFile();
        // The Mark report has one line for each annotated element, written as the tab-joined path
        // of KIND:name parts from the class down. The method keys here keep generic arguments and
        // parameter annotations. The members report drops both, as in find(long,java.util.Map),
        // and it also lists delete, although only a parameter of delete is marked. The members
        // report is compared as a set because its line order follows javac.
        assertEquals(Arrays.asList(
                "CLASS:demo.Item",
                "CLASS:demo.Item\tFIELD:name",
                "CLASS:demo.Item\tMETHOD:find(long,java.util.Map<java.lang.String,java.lang.Integer>)",
                "CLASS:demo.Item\tMETHOD:delete(@javax.validation.Valid long,java.lang.String[])\tPARAMETER:tags"),
                read(new File(reports, "demo.Mark.tsv")));
        // registered in the order in which javac hands over the annotation types
        assertEquals(new HashSet<>(Arrays.asList(
                "FIELD\tname\t\tjava.lang.String\t",
                "METHOD\tfind(long,java.util.Map)\tid,filter\tjava.util.List\tjava.lang.String",
                "METHOD\tdelete(long,java.lang.String[])\tid,tags\tvoid\t")),
                new HashSet<>(read(new File(reports, "demo.Item_MEMBERS.tsv"))));
    }

    /**
     * Checks the entity report built from two JPA entities that refer to each other.
     */
    @Test
    void entityReport() throws Exception {
        write("kapt.properties", "report.directory=reports\n");
        final String userAccount = "package demo;\n"
                + "import javax.persistence.*;\n"
                + "@Entity public class UserAccount {\n"
                + "    @Id long id;\n"
                + "    @Transient String label;\n"
                + "    @ManyToMany java.util.Set<Role> roles;\n"
                + "}\n";
        final String role = "package demo;\n"
                + "import javax.persistence.*;\n"
                + "@Entity @Table(name = \"roles\") public class Role {\n"
                + "    @OneToMany java.util.List<UserAccount> members;\n"
                + "}\n";
        assertTrue(compile(tmp.resolve("classes").toString(), userAccount, role).isEmpty());

        // Without @Table the table name comes from the class name: UserAccount gives USER_ACCOUNT,
        // and Role takes "roles" from @Table. A relation field adds the join table owner table,
        // underscore and field name, so roles gives USER_ACCOUNT_roles. Transient fields are
        // listed under their own marker.
        assertEquals(Arrays.asList(
                "demo.UserAccount\tUSER_ACCOUNT",
                "- field: id",
                "- transient: label",
                "- field: roles",
                "  manytomany! USER_ACCOUNT_roles",
                "demo.Role\troles",
                "- field: members",
                "  onetomany! roles_members"),
                read(tmp.resolve("reports/entities.tsv").toFile()));
    }

    /**
     * Checks each of the three ways the processors find the report folder.
     */
    @Test
    void reportDirectory() throws Exception {
        // no kapt.properties, nor .git, above the class output folder
        final List<String> errors = compile(tmp.resolve("classes").toString(), MARK, ITEM);
        // With nothing to find, the compile fails, and the first error names the missing file.
        assertFalse(errors.isEmpty());
        assertTrue(errors.get(0).contains("Cannot find 'kapt.properties' above"), errors.get(0));

        // .kapt beside .git
        assertTrue(tmp.resolve(".git").toFile().mkdir());
        // A .git folder in tmp makes the reports go to tmp/.kapt.
        assertTrue(compile(tmp.resolve("classes").toString(), MARK, ITEM).isEmpty());
        assertTrue(tmp.resolve(".kapt/demo.Mark.tsv").toFile().exists());

        // a relative class output folder, under this module's kapt.properties
        final File report = new File("target/kapt/demo.Mark.tsv");
        // The old report is deleted first, so exists() proves that this compile wrote it.
        report.delete();
        // The relative output folder resolves against the working directory, and this module's
        // kapt.properties sends the reports to target/kapt.
        assertTrue(compile("target/relative-classes", MARK, ITEM).isEmpty());
        assertTrue(report.exists());
    }

    /**
     * Parent folders are created so that names such as src/demo/Item.java can be written.
     */
    private void write(final String name, final String text) throws Exception {
        final Path path = tmp.resolve(name);
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> read(final File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * @return the compile errors
     */
    private List<String> compile(final String classOutput, final String... sources) throws Exception {
        final List<File> files = new ArrayList<>();
        for (final String source : sources) {
            // The greedy match keeps the type name from the last "public class" or "public
            // @interface" in the source; for MARK this gives src/demo/Mark.java.
            final String name = source.replaceAll("(?s).*public (class|@interface) (\\w+).*", "src/demo/$2.java");
            write(name, source);
            files.add(tmp.resolve(name).toFile());
        }
        // javac's -d needs an existing folder.
        new File(classOutput).mkdirs();
        final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // These are the jar or folder that holds the processors and the one that holds Config;
        // together they form the processor path.
        final URL[] processorPath = {location(AllAnnotationsCollector.class), location(Config.class)};
        final StandardJavaFileManager standard = javac.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8);
        try (JavaFileManager fileManager = new ForwardingJavaFileManager<StandardJavaFileManager>(standard) {
            // The parent is the loader of Processor, so the processors share the
            // javax.annotation.processing types that javac uses.
            @Override
            public ClassLoader getClassLoader(final Location location) {
                // javac looks up the processors' service file in it: a loader of its own for each compile
                return new URLClassLoader(processorPath, Processor.class.getClassLoader());
            }
        }) {
            // The class path holds only the persistence and validation APIs that the fixtures
            // import. The processors are not on it and are found only through getClassLoader.
            final List<String> options = Arrays.asList("-d", classOutput, "-classpath",
                    new File(location(Entity.class).toURI()) + File.pathSeparator + new File(location(Valid.class).toURI()));
            // The result of call is ignored; failures come back as diagnostics instead.
            javac.getTask(null, fileManager, diagnostics, options, null, standard.getJavaFileObjectsFromFiles(files)).call();
        }
        // Only ERROR diagnostics are kept and warnings are dropped. A null locale gives the
        // default messages.
        return diagnostics.getDiagnostics().stream()
                .filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
                .map(d -> d.getMessage(null))
                .collect(Collectors.toList());
    }

    /**
     * This is the jar or class folder from which the class was loaded.
     */
    private static URL location(final Class<?> clazz) {
        return clazz.getProtectionDomain().getCodeSource().getLocation();
    }
}
