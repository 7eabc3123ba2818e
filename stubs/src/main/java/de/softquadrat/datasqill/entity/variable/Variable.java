// Stand-in for the host framework: a workflow variable.
package de.softquadrat.datasqill.entity.variable;

/**
 * A named, typed variable value.
 */
public class Variable {

    private final String variableName;
    private final Object variableValue;

    /**
     * @param variableName the name
     * @param variableType the type name, such as "Long" (not kept by the stand-in)
     * @param variableValue the value
     */
    public Variable(String variableName, String variableType, Object variableValue) {
        this.variableName = variableName;
        this.variableValue = variableValue;
    }

    /**
     * @return the name
     */
    public String getVariableName() {
        return variableName;
    }

    /**
     * @return the value
     */
    public Object getVariableValue() {
        return variableValue;
    }
}
