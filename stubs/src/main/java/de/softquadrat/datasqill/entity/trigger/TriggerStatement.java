// Stand-in for the host framework: a trigger statement of a request.
package de.softquadrat.datasqill.entity.trigger;

/**
 * An SQL statement that runs at a trigger point.
 */
public class TriggerStatement {

    private final String triggerPoint;
    private final String statement;

    /**
     * @param triggerPoint the trigger point, such as "Before Loop"
     * @param statement the SQL statement, a template over the variables
     */
    public TriggerStatement(String triggerPoint, String statement) {
        this.triggerPoint = triggerPoint;
        this.statement = statement;
    }

    /**
     * @return the trigger point
     */
    public String getTriggerPoint() {
        return triggerPoint;
    }

    /**
     * @return the SQL statement
     */
    public String getStatement() {
        return statement;
    }
}
