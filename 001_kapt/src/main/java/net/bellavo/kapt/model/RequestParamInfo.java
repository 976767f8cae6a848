package net.bellavo.kapt.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Collected information about one parameter, or the response body, of a REST handler method.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RequestParamInfo {

    /**
     * RESPONSEBODY marks the entry describing the handler's return value rather than one of its
     * parameters.
     */
    public enum Kind {
        REQUESTPARAM, PATHVARIABLE, REQUESTBODY, REQUESTHEADER, REQUESTPART, RESPONSEBODY
    }

    private Kind kind;
    private String name;
    private String type;
    private boolean required;
    private String defaultValue;
}
