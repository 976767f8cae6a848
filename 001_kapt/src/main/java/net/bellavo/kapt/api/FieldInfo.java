/*
 * Holds one field record built by ClassIntrospector: its id as the name, the type text, and the
 * type parameters. It is exposed through getters only, and getTypeParams returns the list it was
 * given.
 */
package net.bellavo.kapt.api;

import java.util.List;

import org.apiguardian.api.API;

/**
 * Collected information about a field.
 */
@API(status = API.Status.MAINTAINED, since = "0.1.2")
public class FieldInfo {

    private String name;
    private String type;
    private List<String> typeParams;

    FieldInfo(String name, String type, List<String> typeParams) {
        this.name = name;
        this.type = type;
        this.typeParams = typeParams;
    }



    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<String> getTypeParams() {
        return typeParams;
    }
}
