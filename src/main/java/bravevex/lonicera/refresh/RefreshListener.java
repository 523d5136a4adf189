package bravevex.lonicera.refresh;

public interface RefreshListener {
    /**
     * Called when refresh is started.
     */
    void onRefreshStart();

    /**
     * Called when refresh is finished.
     */
    void onRefreshFinish();

    /**
     * Called when the data has been updated.
     */
    void onDataRefreshed();

}
