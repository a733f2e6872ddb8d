package oracle.spatial.router.partitioning;

/**
 * GraphTimer measures elapsed seconds: in total since it was made or last reset, and as laps
 * between calls of deltaDuration.
 */
class GraphTimer {
    private long start;
    private long lap;

    GraphTimer() {
        reset();
    }

    /**
     * Method reset starts the timer again.
     */
    void reset() {
        start = System.currentTimeMillis();
        lap = start;
    }

    /**
     * Method duration ...
     * @return seconds since the timer was made or reset
     */
    double duration() {
        return (System.currentTimeMillis() - start) / 1000.0;
    }

    /**
     * Method deltaDuration ...
     * @return seconds since the previous lap (or the start)
     */
    double deltaDuration() {
        long now = System.currentTimeMillis();
        double seconds = (now - lap) / 1000.0;
        lap = now;
        return seconds;
    }
}
