/*
 * Declares a single no-argument operation, showStats, for showing statistics.
 */
package com.briberia.streaming.mediaplayer.core.stats;

public interface StatsDisplay {

    /**
     * <b>showStats</b>(no parameters):void<br>
     *
     */
    public void showStats();

}
