// Stand-in for the host framework: the action of a request.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.validate.ObjectDs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a request asks for: the SQL, its source and target objects, the attributes, the source
 * database and the executing host.
 */
public class datasqillTransformationAction {

    private String action;
    private Long sourceServerId;
    private long executingHostId;
    private final List<ObjectDs> sources = new ArrayList<>();
    private final List<ObjectDs> targets = new ArrayList<>();
    private final Map<String, String> attributes = new HashMap<>();

    /**
     * @return the SQL of the action
     */
    public String getAction() {
        return action;
    }

    /**
     * @param action the SQL of the action
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @return the source objects
     */
    public List<ObjectDs> getSources() {
        return sources;
    }

    /**
     * @return the target objects
     */
    public List<ObjectDs> getTargets() {
        return targets;
    }

    /**
     * @param objectTypeId the object type
     * @return the one target of that type, or null when there is none or several
     */
    public ObjectDs getSingleTargetObject(Long objectTypeId) {
        ObjectDs found = null;
        for (ObjectDs target : targets) {
            if (objectTypeId.equals(target.getSqtsObjectTypeId())) {
                if (found != null) {
                    return null;
                }
                found = target;
            }
        }
        return found;
    }

    /**
     * @param sourceNo the source number (the stand-in has one source database)
     * @return the source database id: null for no sources, -1 for sources in several databases
     */
    public Long getSourceServerId(int sourceNo) {
        return sourceServerId;
    }

    /**
     * @param sourceServerId the source database id
     */
    public void setSourceServerId(Long sourceServerId) {
        this.sourceServerId = sourceServerId;
    }

    /**
     * @return the attributes by name
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @param name the attribute name
     * @param defaultValue the value when the attribute is not set or empty
     * @return the attribute's first character
     */
    public char getAttributesChar(String name, char defaultValue) {
        String value = attributes.get(name);
        return value == null || value.isEmpty() ? defaultValue : value.charAt(0);
    }

    /**
     * @param name the attribute name
     * @param defaultValue the value when the attribute is not set
     * @return the attribute's value
     */
    public String getAttributesString(String name, String defaultValue) {
        return attributes.getOrDefault(name, defaultValue);
    }

    /**
     * @return the executing host id
     */
    public long getExecutingHostId() {
        return executingHostId;
    }

    /**
     * @param executingHostId the executing host id
     */
    public void setExecutingHostId(long executingHostId) {
        this.executingHostId = executingHostId;
    }
}
