/*
 * Writes a report of JPA entity classes to entities.tsv in the configured report directory. For
 * each class annotated with javax.persistence.Entity it writes a line with the class name and its
 * table name. It then writes one line per member marked @Transient and one per field. A field
 * carrying @ManyToMany or @OneToMany gets an extra line that joins the table name and field name
 * with an underscore. Annotations are matched by comparing type names as strings.
 */
package net.bellavo.kapt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Name;
import javax.lang.model.element.TypeElement;

import net.bellavo.kapt.proc.KaptAnnotationProcessor;

@SupportedAnnotationTypes(JpaEntityProcessor.JPA_ENTITY)
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class JpaEntityProcessor
        extends KaptAnnotationProcessor
{

    /**
     * This is the only annotation type offered to this processor, so each round's annotations set
     * holds at most this one.
     */
    static final String JPA_ENTITY = "javax.persistence.Entity";
    private static final String JPA_TABLE = "javax.persistence.Table";
    private static final String JPA_MANYTOMANY = "javax.persistence.ManyToMany";
    private static final String JPA_ONETOMANY = "javax.persistence.OneToMany";
    private static final String JPA_TRANSIENT = "javax.persistence.Transient";

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (annotations.isEmpty()) {
            return true;
        }
        // One file holds all entities and is rewritten each time a round brings entity
        // annotations. An I/O failure is rethrown unchecked and aborts processing.
        try (Writer writer = new FileWriter(new File(getConfig().getReportDirectory(), "entities.tsv"))) {
            for (TypeElement annotation : annotations) {
                Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(annotation);
                for (Element entityClass : elements) {
                    processEntityClass(writer, entityClass);
                }
            }
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return false; // annotations are not claimed
    }

    private void processEntityClass(final Writer writer,
                                    final Element entityClass)
            throws IOException
    {
        final String className = entityClass.asType().toString();
        // The simple name is cut after the last dot. A class in the default package has no dot, so
        // the whole name is kept.
        final int n = className.lastIndexOf('.');
        final String simpleName = n > 0 ? className.substring(n + 1) : className;
        final Optional<AnnotationMirror> oam = findAnnotation(entityClass, JPA_TABLE);
        // The table name comes from a @Table name that was set explicitly; otherwise it is derived
        // from the simple name, so OrderItem gives ORDER_ITEM.
        final Optional<AnnotationValue> tableNameAV = oam.isPresent()
                ? readAnnotationValue(oam.get(), "name")
                : Optional.empty();
        final String tableName = tableNameAV.map(av -> (String) av.getValue())
                .orElseGet(() -> toBigSnakeCase(simpleName));
        writer.write(String.format("%s\t%s\n", className, tableName));
        // find table fields
        for (Element member : entityClass.getEnclosedElements()) {
            // filter @Transient
            if (findAnnotation(member, JPA_TRANSIENT).isPresent()) {
                // Transient members are listed but skipped whatever their kind, so a transient
                // field gets no field line.
                writer.write(String.format("- transient: %s%n", member.getSimpleName()));
                continue;
            }
            // Only fields are reported; methods, constructors and nested types that aren't
            // transient are passed over.
            if (member.getKind() == ElementKind.FIELD) {
                processEntityField(writer, tableName, member);
                continue;
            }
        }
    }

    private void processEntityField(final Writer writer, final String tableName, final Element field)
            throws IOException
    {
        // Writes the field line, then at most one relation line. @ManyToMany is checked first, so
        // a field with both annotations gets only the manytomany line. For table CUSTOMER and
        // field orders, the @OneToMany line reads "onetomany! CUSTOMER_orders".
        writer.write(String.format("- field: %s%n", field.getSimpleName()));
        // check @ManyToMany
        {
            final Optional<AnnotationMirror> om2m = findAnnotation(field, JPA_MANYTOMANY);
            if (om2m.isPresent()) {
                // TODO:
                // - read target entity
                // - check if it's declared as "not owner" using mappedBy param
                writer.write(String.format("  manytomany! %s_%s%n", tableName, field.getSimpleName()));
                return;
            }
        }
        {
            final Optional<AnnotationMirror> oo2m = findAnnotation(field, JPA_ONETOMANY);
            if (oo2m.isPresent()) {
                // TODO:
                // - read target entity
                writer.write(String.format("  onetomany! %s_%s%n", tableName, field.getSimpleName()));
                return;
            }
        }
    }

    private Optional<AnnotationMirror> findAnnotation(Element element, String annotationClassName) {
        // getAllAnnotationMirrors also returns inherited annotations. Matching compares the
        // annotation type's printed name with the qualified name and returns the first hit.
        List<? extends AnnotationMirror> mirrors = processingEnv.getElementUtils().getAllAnnotationMirrors(element);
        for (AnnotationMirror mirror : mirrors) {
            String mirrorTypeName = mirror.getAnnotationType().toString();
            if (mirrorTypeName.contentEquals(annotationClassName)) {
                return Optional.of(mirror);
            }
        }
        return Optional.empty();
    }

    static Optional<AnnotationValue> readAnnotationValue(AnnotationMirror annotationMirror, String attributeName) {
        // getElementValues holds only values written in the annotation, so an attribute left at
        // its default yields empty.
        for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : annotationMirror.getElementValues().entrySet()) {
            Name name = entry.getKey().getSimpleName();
            AnnotationValue value = entry.getValue();
            if (name.contentEquals(attributeName)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    private static String toBigSnakeCase(String text) {
        // Matches an uppercase letter only when it follows a lowercase one: OrderItem becomes
        // Order_item, then ORDER_ITEM. HTTPServer has no match and becomes HTTPSERVER.
        final Matcher m = Pattern.compile("(?<=[a-z])[A-Z]").matcher(text);
        StringBuffer sb = new StringBuffer();
        while(m.find()) {
            m.appendReplacement(sb, "_" + m.group().toLowerCase());
        }
        m.appendTail(sb);
        return sb.toString().toUpperCase();
    }
}
