// Stand-in for the host framework: a request to a module.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A request: the command ("Run" or another, which validates), its id, its action, the variables
 * and the trigger statements.
 */
public class datasqillTransformationRequest {

    private String command;
    private Long requestId;
    private final datasqillTransformationAction action = new datasqillTransformationAction();
    private final List<Variable> variables = new ArrayList<>();
    private final List<TriggerStatement> triggerStatementList = new ArrayList<>();

    /**
     * @return the command
     */
    public String getCommand() {
        return command;
    }

    /**
     * @param command the command
     */
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * @return the request id
     */
    public Long getRequestId() {
        return requestId;
    }

    /**
     * @param requestId the request id
     */
    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    /**
     * @return the action
     */
    public datasqillTransformationAction getAction() {
        return action;
    }

    /**
     * @return the variables handed in by the host
     */
    public List<Variable> getVariables() {
        return variables;
    }

    /**
     * @return the trigger statements
     */
    public List<TriggerStatement> getTriggerStatementList() {
        return triggerStatementList;
    }
}
