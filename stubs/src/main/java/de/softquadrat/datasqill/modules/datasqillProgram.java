// Stand-in for the host framework: the interface of a module.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.List;

/**
 * A module that the host hands requests to.
 */
public interface datasqillProgram {

    /**
     * Carry out a request.
     *
     * @param request the request
     * @return the answer
     * @throws Exception if the request fails
     */
    datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception;

    /**
     * @param request the request
     * @return the variables that the host hands in with the request
     */
    default List<Variable> getVariableManager(datasqillTransformationRequest request) {
        return request.getVariables();
    }
}
