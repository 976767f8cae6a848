/*
 * Turns Spring MVC controller classes into a flat list of RestHandler records by reflecting over
 * each declared method, finding a RequestMapping either directly or as a meta-annotation, and
 * expanding it into one handler per path and HTTP method. Parameter annotations and the return
 * type become RequestParamInfo entries, with unnamed parameters named from the MethodInfo supplied
 * by IntrospectorFactory. The handler list and a sorted report of canonical strings are built
 * lazily and cached in fields; the report is derived from getHandlers, so both share one analysis.
 */
package net.bellavo.kapt.springmvc;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import net.bellavo.kapt.api.IntrospectorFactory;
import net.bellavo.kapt.api.MethodInfo;
import net.bellavo.kapt.model.RequestParamInfo;
import net.bellavo.kapt.model.RestHandler;

import org.apiguardian.api.API;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ValueConstants;

/**
 * Analyzes the given Spring MVC controller classes and can provide structured data describing the REST handlers they implement.
 */
@API(status = API.Status.EXPERIMENTAL, since = "0.1.0")
public class SpringMvcIntrospector {

    private final List<Class> controllers;
    /**
     * Null until the first getHandlers call; an empty result is cached as well, because only null
     * triggers a rebuild.
     */
    private List<RestHandler> handlers; // cache
    /**
     * Null until the first getComparableReport call, then holds the sorted report built from the
     * cached handlers.
     */
    private List<String> comparableReport; // cache

    /**
     * @return the list of REST handlers discovered in the given controllers
     * @throws IOException in case of trouble when reading the class files
     */
    public List<RestHandler> getHandlers() throws IOException {
        if (null == handlers) {
            handlers = allRestHandlers();
        }
        return handlers;
    }

    /**
     * @return the list of human-readable strings, one for each individual REST handler
     * @throws IOException in case of trouble when reading the class files
     */
    public List<String> getComparableReport() throws IOException {
        if (null == comparableReport) {
            comparableReport = computeComparableReport();
        }
        return comparableReport;
    }

    /**
     * @param controllers list of classes with Spring MVC controllers
     */
    public SpringMvcIntrospector(List<Class> controllers) {
        this.controllers = controllers;
    }

    /**
     * Handlers come out grouped by controller in list order, and within one controller in
     * getDeclaredMethods order, which the JDK leaves unspecified.
     */
    private List<RestHandler> allRestHandlers() throws IOException {
        final List<RestHandler> restHandlers = new ArrayList<>();
        for (Class controller : controllers) {
            restHandlers.addAll(listRestHandlers(controller));
        }
        return restHandlers;
    }

    private static List<RestHandler> listRestHandlers(Class springMvcController) throws IOException {
        final List<RestHandler> handlers = new ArrayList<>();
        // getDeclaredMethods includes private methods but not inherited ones, so mappings declared
        // only in a superclass are not found.
        final Method[] methods = springMvcController.getDeclaredMethods();
        for (Method method : methods) {
            method.setAccessible(true);
            try {
                SpringMvcRequestMapping mapping = toHttpHandler(method);
                if (mapping != null) {
                    // Cross product of paths and HTTP methods, e.g. paths "/a" and "/b" with
                    // methods GET and POST yield four handlers sharing the same parameter list.
                    for (String path : mapping.getPath()) {
                        for (RequestMethod requestMethod : mapping.getRequestMethod()) {
                            handlers.add(RestHandler.builder()
                                    .requestMethod(requestMethod.name())
                                    .path(path)
                                    .headers(mapping.getHeaders())
                                    .params(mapping.getParams())
                                    .consumes(mapping.getConsumes())
                                    .produces(mapping.getProduces())
                                    .requestParams(mapping.getRequestParams())
                                    .javaMethod(method)
                                    .build());
                        }
                    }
                }
            } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Reflective failures become unchecked, so one bad annotation aborts the listing
                // of every controller.
                throw new IllegalStateException(e);
            }
        }
        return handlers;
    }

    /**
     * The first annotation that is or carries RequestMapping wins. Attributes are read by name
     * from the annotation actually present (e.g. a composed GetMapping), while the HTTP methods
     * come from the RequestMapping itself, which for a composed annotation is the one placed on
     * its type. Returns null for methods without such an annotation, and the caller skips them.
     */
    private static SpringMvcRequestMapping toHttpHandler(final Method method) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, IOException {
        for (Annotation annotation : method.getAnnotations()) {
            final RequestMapping requestMapping = annotation instanceof RequestMapping ? (RequestMapping) annotation
                    : annotation.annotationType().getAnnotation(RequestMapping.class);
            if (requestMapping != null) {
                final List<String> paths = new ArrayList<>();
                // Both aliases are read and concatenated because plain reflection sees each
                // attribute separately; when neither is set the list stays empty.
                paths.addAll(Arrays.asList((String[]) getAnnotValue(annotation, "value")));
                paths.addAll(Arrays.asList((String[]) getAnnotValue(annotation, "path")));
                // With no path at all the method still produces handlers, each with an empty path.
                if (paths.isEmpty()) {
                    paths.add("");
                }

                return SpringMvcRequestMapping.builder()
                        .name(getAnnotValue(annotation, "name"))
                        .requestMethod(requestMapping.method().length == 0 ? RequestMethod.values() : requestMapping.method())
                        .path(paths)
                        .headers(getAnnotValue(annotation, "headers"))
                        .consumes(getAnnotValue(annotation, "consumes"))
                        .produces(getAnnotValue(annotation, "produces"))
                        .params(getAnnotValue(annotation, "params"))
                        .requestParams(toRequestParams(method))
                        .build();
            }
        }
        return null;
    }

    /**
     * Parameter names that annotations leave empty are looked up by position in methodInfo; the
     * get call expects info to exist for every handler method.
     */
    private static List<RequestParamInfo> toRequestParams(final Method method) throws IOException, NoSuchElementException {
        final MethodInfo methodInfo = IntrospectorFactory.getMethodInfo(method).get();

        final Parameter[] parameters = method.getParameters();
        final List<RequestParamInfo> result = new ArrayList<>();
        String responseTypeOverride = null;
        // Starts at -1 and is incremented first, so it equals the parameter's position even for
        // parameters skipped by the switch, keeping it aligned with getParamNames.
        int parameterIndex = -1;
        for (Parameter parameter : parameters) {
            parameterIndex++;
            String paramTypeStr = parameter.getType().getName();
            switch (paramTypeStr) {
                // Request and principal parameters produce no entry at all.
                case "javax.servlet.http.HttpServletRequest":
                case "java.security.Principal":
                    // ignore
                    break;
                case "javax.servlet.http.HttpServletResponse":
                    // Remembered so that the response entry added after the loop uses this type
                    // instead of the method's return type.
                    responseTypeOverride = parameter.getType().getSimpleName();
                    break;
                case "org.springframework.data.domain.Pageable":
                    final Qualifier qualifier = parameter.getAnnotation(Qualifier.class);
                    // A qualifier prefixes both names, e.g. Qualifier "foo" gives foo_page and
                    // foo_size; without one they are page and size, both optional ints.
                    final String prefix = qualifier == null ? "" : qualifier.value() + "_";
                    result.add(RequestParamInfo.builder()
                            .kind(RequestParamInfo.Kind.REQUESTPARAM)
                            .name(prefix + "page")
                            .required(false)
                            .type("int")
                            .build());
                    result.add(RequestParamInfo.builder()
                            .kind(RequestParamInfo.Kind.REQUESTPARAM)
                            .name(prefix + "size")
                            .required(false)
                            .type("int")
                            .build());
                    break;
                default:
                    // The annotation checks below run in sequence and each overwrites kind, so if
                    // several are present the last matching one decides the kind, e.g.
                    // RequestParam plus RequestPart gives REQUESTPART.
                    final RequestParamInfo info = new RequestParamInfo();
                    info.setType(parameter.getType().getSimpleName());

                    final RequestParam requestParam = parameter.getAnnotation(RequestParam.class);
                    if (requestParam != null) {
                        info.setKind(RequestParamInfo.Kind.REQUESTPARAM);
                        // A non-empty name takes precedence over value; both may be empty, which
                        // the name fallback below handles.
                        info.setName(requestParam.name().isEmpty() ? requestParam.value() : requestParam.name());
                        info.setRequired(requestParam.required());
                        // DEFAULT_NONE is Spring's marker for "no default declared", so only a
                        // real default is recorded.
                        if (!requestParam.defaultValue().equals(ValueConstants.DEFAULT_NONE))
                            info.setDefaultValue(requestParam.defaultValue());
                    }

                    final PathVariable pathVariable = parameter.getAnnotation(PathVariable.class);
                    if (pathVariable != null) {
                        info.setKind(RequestParamInfo.Kind.PATHVARIABLE);
                        info.setName(pathVariable.name().isEmpty() ? pathVariable.value() : pathVariable.name());
                        info.setRequired(pathVariable.required());
                    }

                    final RequestBody requestBody = parameter.getAnnotation(RequestBody.class);
                    if (requestBody != null) {
                        info.setKind(RequestParamInfo.Kind.REQUESTBODY);
                        info.setRequired(requestBody.required());
                    }

                    final RequestHeader requestHeader = parameter.getAnnotation(RequestHeader.class);
                    if (requestHeader != null) {
                        info.setKind(RequestParamInfo.Kind.REQUESTHEADER);
                        info.setName(requestHeader.name().isEmpty() ? requestHeader.value() : requestHeader.name());
                        info.setRequired(requestHeader.required());
                        if (!requestHeader.defaultValue().equals(ValueConstants.DEFAULT_NONE))
                            info.setDefaultValue(requestHeader.defaultValue());
                    }

                    final RequestPart requestPart = parameter.getAnnotation(RequestPart.class);
                    if (requestPart != null) {
                        info.setKind(RequestParamInfo.Kind.REQUESTPART);
                        info.setName(requestPart.name().isEmpty() ? requestPart.value() : requestPart.name());
                        info.setRequired(requestPart.required());
                    }

                    // set default kind
                    if (info.getKind() == null) {
                        info.setType(parameter.getType().getSimpleName());
                        info.setKind(RequestParamInfo.Kind.REQUESTBODY);
                        info.setRequired(true);
                    }
                    // E.g. an unnamed PathVariable on parameter two takes the name methodInfo
                    // reports at index 2.
                    if (info.getName() == null || info.getName().isEmpty()) {
                        info.setName(methodInfo.getParamNames().get(parameterIndex));
                    }
                    result.add(info);
            }
        }
        // and finally the return types
        final Class<?> returnType = method.getReturnType();
        // A servlet response parameter takes priority over any non-void return type; "@" marks the
        // response body entry.
        if (responseTypeOverride != null) {
            result.add(RequestParamInfo.builder()
                    .kind(RequestParamInfo.Kind.RESPONSEBODY)
                    .type(responseTypeOverride)
                    .name("@")
                    .required(true)
                    .build());
        } else if (returnType != null && !returnType.equals(Void.TYPE) && !returnType.equals(Void.class)) {
            result.add(RequestParamInfo.builder()
                    .kind(RequestParamInfo.Kind.RESPONSEBODY)
                    .name("@")
                    .type(returnType.getSimpleName())
                    .required(true)
                    .build());
        }
        return result;
    }

    /**
     * Calls the annotation's attribute accessor by name. The cast to T is unchecked, so the
     * caller's target type must match the attribute type (String[] for value or path, String for
     * name), otherwise a ClassCastException appears where the result is used; an attribute the
     * annotation type does not declare raises NoSuchMethodException.
     */
    private static <T> T getAnnotValue(final Annotation annot, final String annotParam) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<? extends Annotation> annotationType = annot.annotationType();
        Method method = annotationType.getDeclaredMethod(annotParam);
        method.setAccessible(true);
        return (T) method.invoke(annot, (Object[]) null);
    }

    /**
     * Each handler can yield several canonical strings; flattening and natural sorting make the
     * report independent of controller and method order, so two reports can be compared line by
     * line.
     */
    private List<String> computeComparableReport() throws IOException {
        return getHandlers().stream()
                .map(RestHandler::canonical)
                .flatMap(Collection::stream)
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.toList());
    }

}
