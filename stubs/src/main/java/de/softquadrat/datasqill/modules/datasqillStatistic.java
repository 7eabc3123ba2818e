// Stand-in for the host framework: one statistic of a run.
package de.softquadrat.datasqill.modules;

/**
 * A named measurement of a run on a host.
 */
public class datasqillStatistic {

    private final long hostId;
    private final String name;
    private final long value;

    /**
     * @param hostId the executing host
     * @param name the name of the measurement
     * @param value the value
     */
    public datasqillStatistic(long hostId, String name, long value) {
        this.hostId = hostId;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + " = " + value + " (host " + hostId + ")";
    }
}
