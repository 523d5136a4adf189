/*
 * Holds three parallel time series, for net worth, total assets and debt, built from one list of
 * timestamps; getSeries picks one by AssetType and returns the live list.
 */
package bravevex.lonicera.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetWorthSeries {

    public final ArrayList<DateCycle> net;
    public final ArrayList<DateCycle> total;
    public final ArrayList<DateCycle> debt;

    public NetWorthSeries(List<Long> timeList) {
        // Sorts the caller's list in place, so all three series run in ascending time and share
        // the same timestamp at each index; duplicate timestamps give duplicate entries.
        Collections.sort(timeList);

        net = new ArrayList<>(timeList.size());
        total = new ArrayList<>(timeList.size());
        debt = new ArrayList<>(timeList.size());
        for (int i = 0; i < timeList.size(); i++) {
            long timestamp = timeList.get(i);
            net.add(new DateCycle(timestamp));
            total.add(new DateCycle(timestamp));
            debt.add(new DateCycle(timestamp));
        }
    }

    public ArrayList<DateCycle> getSeries(AssetType assetType) {
        switch (assetType) {
            case NET:
                return net;
            case TOTAL:
                return total;
            case DEBT:
                return debt;
            default:
                throw new IllegalArgumentException("unknown value:" + assetType);
        }
    }
}
