/*
 * Writes transactions to a CSV file; the short overload builds a filter labelled as all
 * transactions and delegates to the full one. The full export picks a path that does not overwrite
 * an existing file, writes a UTF-8 byte-order mark and a header row from a string array resource,
 * then writes one row per transaction sorted by datePosted.
 */
package bravevex.lonicera.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.buxiang.jizhang.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.csv.CsvWriter;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.FormatUtils;

public class TransactionExporter {

    public static void export(Context context, SQLiteDatabase db, String exportPath) throws IOException {
        TransactionFilter filter = new TransactionFilter();
        filter.label = context.getString(R.string.app_all_transactions);
        export(context, db, exportPath, filter);
    }

    public static void export(Context context, SQLiteDatabase db, String exportPath, TransactionFilter filter) throws IOException {
        // The stream opens on the adjusted path, so the file written may differ from the
        // exportPath passed in.
        exportPath = FileUtils.getNonConflictingPath(exportPath);
        OutputStream os = new FileOutputStream(exportPath);
        // The finally block closes the stream even if the query or a write throws.
        try {

        //写入BOM
        os.write(0xef);
        os.write(0xbb);
        os.write(0xbf);

        CsvWriter csvWriter = new CsvWriter(os, ',', Charset.forName("utf-8"));
        // The header labels from export_headers must stay in the same order as the fifteen fields
        // written per row below.
        String[] headers = context.getResources().getStringArray(R.array.export_headers);
        csvWriter.writeFields(headers);
        csvWriter.endRecord();

        List<Transaction> transactionList = TransactionDao.listByFilterUnsorted(db, filter);
        // With no matching transactions, the file still gets the byte-order mark and the header
        // row.
        if (transactionList == null || transactionList.isEmpty()) {
            csvWriter.close();
            return;
        }

        //日期由小到大排序
        Collections.sort(transactionList, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction o1, Transaction o2) {
                // Integer.compare avoids the overflow that subtracting two ints can cause.
                // Collections.sort is stable, so rows with equal datePosted keep the order the
                // query returned.
                return Integer.compare(o1.datePosted, o2.datePosted);
            }
        });

        // The first column is the 0-based position after sorting, not a stored id. datePosted is
        // in seconds and is multiplied by 1000L so the product is a long: 2,000,000,000 s becomes
        // 2,000,000,000,000 ms, far beyond int range.
        for (int i = 0; i < transactionList.size(); i++) {
            Transaction t = transactionList.get(i);

            //排序号
            csvWriter.writeField(String.valueOf(i));

            //类型
            csvWriter.writeField(t.type.getName(context));

            //币种代码
            csvWriter.writeField(t.currencyCode);

            //金额
            csvWriter.writeField(String.valueOf(t.amount));

            // 汇率
            csvWriter.writeField(FormatUtils.formatDecimal(t.baseRate, 4));

            // 标题
            csvWriter.writeField(t.title);

            // 分类
            csvWriter.writeField(t.categoryName);

            //父分类
            csvWriter.writeField(t.parentCategoryName);

            //账户
            csvWriter.writeField(t.accountName);

            //转出
            csvWriter.writeField(t.outAccountName);

            //转入
            csvWriter.writeField(t.inAccountName);

            //商家
            csvWriter.writeField(t.merchant);

            //地址
            csvWriter.writeField(t.address);

            //记账时间
            csvWriter.writeField(FormatUtils.formatDateTimeLocal(context, t.datePosted * 1000L));

            //备注
            csvWriter.writeField(t.note);
            csvWriter.endRecord();
        }
        csvWriter.close();
        } finally {
            os.close();
        }
    }

}
