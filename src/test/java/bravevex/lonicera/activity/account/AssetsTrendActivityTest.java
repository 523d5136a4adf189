/*
 * Checks the net assets, assets and debt pages of the assets trend screen on the seeded card plus
 * two cash accounts. The accounts are inserted and the ledger is rebuilt before the screen opens,
 * so the totals exist. The header helper flips the pager to each type's page, then polls the
 * fragments until that page's list shows a non-zero header.
 */
package bravevex.lonicera.activity.account;

import static bravevex.lonicera.activity.account.Screens.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.LedgerRebuilder;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.AssetType;
import bravevex.lonicera.model.StatPeriod;
import bravevex.lonicera.model.Visibility;

@RunWith(RobolectricTestRunner.class)
public class AssetsTrendActivityTest {

    static String header(AssetsTrendActivity a, AssetType type) throws InterruptedException {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(type.code - 1);
        // A one-element array lets the lambda hand back the header it finds.
        String[] header = {""};
        await(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getSerializable("type") == type && f.getView() != null) {
                    header[0] = rows((ListView) f.getView().findViewById(R.id.lv)).get(0);
                }
            }
            // A zero header counts as not loaded yet, so a type whose real total is zero could
            // never satisfy this wait.
            return !header[0].endsWith("|$0.00|");
        });
        return header[0];
    }

    // Net assets, assets and debt of the visible accounts; an account excluded from the total
    // assets stays out.
    @Test
    public void showsNetAssetsAssetsAndDebt() throws Exception {
        SQLiteDatabase db = db();
        card(db);
        AccountDao.insertAccount(db, new Account(db, 12, "Wallet", AccountType.CASH, 250.5, Visibility.VISIBLE, "USD"));
        Account safe = new Account(db, 13, "Safe", AccountType.CASH, 1000, Visibility.VISIBLE, "USD");
        // hidden keeps the account out of the totals, so the Safe's 1000 appears in none of the
        // headers.
        safe.hidden = true;
        AccountDao.insertAccount(db, safe);
        LedgerRebuilder.rebuild(RuntimeEnvironment.getApplication(), db, "USD");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssetsTrendActivity.class)
                .putExtra("defaultType", AssetType.NET.code).putExtra("dateMode", StatPeriod.YEAR.value)
                .putExtra("year", -1).putExtra("month", -1);
        AssetsTrendActivity a = Robolectric.buildActivity(AssetsTrendActivity.class, intent).setup().get();

        // Net 130.50 = wallet 250.50 + card -120; assets count only the wallet's 250.50, and debt
        // counts only the card's -120.
        assertEquals("Balance of Net assets|$130.50|", header(a, AssetType.NET));
        assertEquals("Balance of Assets|$250.50|", header(a, AssetType.TOTAL));
        assertEquals("Balance of Debt|-$120.00|", header(a, AssetType.DEBT));
    }
}
