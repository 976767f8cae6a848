/*
 * Holds one method record built by ClassIntrospector: the full signature used as the lookup key,
 * the name before "(", the parameter names, the type text, and the type parameters. All of these
 * are exposed through getters only.
 */
package net.bellavo.kapt.api;

import java.util.List;

import org.apiguardian.api.API;

/**
 * Collected information about a method.
 */
@API(status = API.Status.MAINTAINED, since = "0.1.2")
public class MethodInfo {

    private String signature;
    private String name;
    private List<String> paramNames;
    private String type;
    private List<String> typeParams;


    /**
     * Package-private, so instances are built only by code in this package.
     */
    MethodInfo(String signature, String name, List<String> paramNames, String type, List<String> typeParams) {
        this.signature = signature;
        this.name = name;
        this.paramNames = paramNames;
        this.type = type;
        this.typeParams = typeParams;
    }

    public String getSignature() {
        return signature;
    }

    public String getName() {
        return name;
    }

    public List<String> getParamNames() {
        return paramNames;
    }

    public String getType() {
        return type;
    }

    public List<String> getTypeParams() {
        return typeParams;
    }
}
