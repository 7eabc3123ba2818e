// Stand-in for the host framework's runtime: triggers and common variables.
package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.Statement;
import java.util.List;

/**
 * Runs trigger statements and sets the variables that every module has.
 */
public class DatabaseRuntimeInterface {

    /**
     * Run, in list order, the trigger statements of a trigger point, each rendered over the
     * variables first.
     *
     * @param con the connection
     * @param triggerPoint the trigger point, such as "Before Loop"
     * @param databaseId the connection's database id
     * @param triggers the request's trigger statements
     * @param variableManager the variables
     * @param statistics the run's statistics
     * @throws Exception if a statement fails
     */
    public static void runTrigger(DsProxyConnection con, String triggerPoint, Long databaseId, List<TriggerStatement> triggers,
            FmVariableManager variableManager, List<datasqillStatistic> statistics) throws Exception {
        for (TriggerStatement trigger : triggers) {
            if (trigger.getTriggerPoint().equals(triggerPoint)) {
                try (Statement statement = con.createStatement()) {
                    statement.execute(variableManager.processTemplate(trigger.getStatement()));
                }
            }
        }
    }

    /**
     * Add the request id as the variable {@code request_id}.
     *
     * @param request the request
     * @param variableManager the variables
     * @param con the connection
     * @param context further context (not used by the stand-in)
     */
    public static void setCommonVariables(datasqillTransformationRequest request, FmVariableManager variableManager,
            DsProxyConnection con, Object context) {
        variableManager.addVariable(new Variable("request_id", "Long", request.getRequestId()));
    }

    /**
     * The stand-in keeps no database statistics: the answer stays as it is.
     *
     * @param con the connection
     * @param answer the answer
     */
    public static void addDatabaseStatistics(DsProxyConnection con, datasqillTransformationAnswer answer) {
    }
}
