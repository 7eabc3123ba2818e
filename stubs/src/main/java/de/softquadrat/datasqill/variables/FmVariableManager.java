// Stand-in for the host framework: the variables of a run and their templates.
package de.softquadrat.datasqill.variables;

import de.softquadrat.datasqill.entity.variable.Variable;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds variables by name and renders FreeMarker templates over their values.
 */
public class FmVariableManager {

    private final Map<String, Variable> variables = new LinkedHashMap<>();
    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);

    /**
     * @param initialVariables the variables to start with
     */
    public FmVariableManager(List<Variable> initialVariables) {
        for (Variable variable : initialVariables) {
            addVariable(variable);
        }
        // numbers print plainly: 1000, not 1,000
        configuration.setNumberFormat("computer");
    }

    /**
     * @param name the variable name
     * @return the variable, or null if there is none of that name
     */
    public Variable findVariable(String name) {
        return variables.get(name);
    }

    /**
     * Add a variable, replacing one of the same name.
     *
     * @param variable the variable
     */
    public void addVariable(Variable variable) {
        variables.put(variable.getVariableName(), variable);
    }

    /**
     * Render a template over the variables' values.
     *
     * @param text the template text
     * @return the rendered text
     * @throws Exception if the template does not parse or names an unknown variable
     */
    public String processTemplate(String text) throws Exception {
        Map<String, Object> model = new LinkedHashMap<>();
        for (Variable variable : variables.values()) {
            model.put(variable.getVariableName(), variable.getVariableValue());
        }
        StringWriter out = new StringWriter();
        new Template("template", new StringReader(text), configuration).process(model, out);
        return out.toString();
    }
}
