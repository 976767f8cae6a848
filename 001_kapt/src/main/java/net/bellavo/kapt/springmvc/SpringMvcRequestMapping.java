/*
 * Lombok-generated builder and getters wrap the values toHttpHandler reads from one mapping
 * annotation, including the expanded path list, the HTTP methods and the parsed parameter entries.
 */
package net.bellavo.kapt.springmvc;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import net.bellavo.kapt.model.RequestParamInfo;

import org.springframework.web.bind.annotation.RequestMethod;

@Builder
@ToString
class SpringMvcRequestMapping {

    @Getter
    private String name;
    @Getter
    private RequestMethod [] requestMethod;
    @Getter
    private List<String> path;
    @Getter
    private String[] params;
    @Getter
    private String[] headers;
    @Getter
    private String[] consumes;
    @Getter
    private String[] produces;
    @Getter
    private List<RequestParamInfo> requestParams;
}
