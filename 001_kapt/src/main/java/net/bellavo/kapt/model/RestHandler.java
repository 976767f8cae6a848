/*
 * Describes one REST handler: its mapping path and request method, its conditions, its request
 * parameters and the Java method behind it. Lombok generates the builder, getters and toString.
 * canonical() flattens the handler into strings so that handlers can be compared entry by entry.
 */
package net.bellavo.kapt.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Collected information about a REST handler method.
 */
@Getter
@ToString
@Builder
public class RestHandler {

    private String path;
    private String requestMethod;
    private String[] params;
    private String[] headers;
    private String[] consumes;
    private String[] produces;
    private List<RequestParamInfo> requestParams;
    private Method javaMethod;

    /**
     * Every entry starts with "path::requestMethod". For example, path "/users", requestMethod
     * "GET" and params ["id"] give "/users::GET" and "/users::GET::param:id". All four arrays and
     * requestParams must be set, because each is iterated without a null check.
     */
    public List<String> canonical() {
        final String key = String.format("%s::%s", path, requestMethod);
        final List<String> result = new ArrayList<>();
        result.add(key);
        for (String paramspec : params) {
            result.add(String.format("%s::param:%s", key, paramspec));
        }
        for (String header : headers) {
            result.add(String.format("%s::header:%s", key, header));
        }
        for (String contentType : consumes) {
            result.add(String.format("%s::consumes:%s", key, contentType));
        }
        for (String contentType : produces) {
            result.add(String.format("%s::produces:%s", key, contentType));
        }
        for (RequestParamInfo p : requestParams) {
            // Each request parameter always gets a type entry. It gets a default entry only when a
            // default is present, and an optional entry only when it is not required.
            result.add(String.format("%s::%s:%s::type:%s", key, p.getKind(), p.getName(), p.getType()));
            final String defaultValue = p.getDefaultValue();
            if (null != defaultValue) {
                result.add(String.format("%s::%s:%s::default:%s", key, p.getKind(), p.getName(), defaultValue));
            }
            if (!p.isRequired()) {
                result.add(String.format("%s::%s:%s::optional", key, p.getKind(), p.getName()));
            }
        }
        return result;
    }
}
