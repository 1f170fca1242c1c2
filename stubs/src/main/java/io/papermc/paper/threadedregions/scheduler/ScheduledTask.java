// Stand-in of the server API for running and testing the plugin.
package io.papermc.paper.threadedregions.scheduler;

/**
 * Paper's adds getOwningPlugin and isCancelled.
 */
public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY }
}
