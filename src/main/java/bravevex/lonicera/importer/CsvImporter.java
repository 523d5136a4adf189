/*
 * Turns a CSV file into a list of import records, using the column numbers and policies in an
 * ImportConfig. importRecords first rewrites the input as a UTF-8 temporary file with line breaks
 * collapsed. It then reads that file row by row with CsvFileReader and hands each row to
 * parseRecord, which fills in the amount, names, date and transaction type. Rows that cannot yield
 * a valid amount, a required date or a type are dropped, and the import does not fail because of
 * them.
 */
package bravevex.lonicera.importer;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.csv.CsvFileReader;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.EncodingDetector;

public class CsvImporter {
    private Context context;

    private File file;

    private ImportConfig settings;

    public CsvImporter(Context context, File file, ImportConfig settings) {
        this.context = context;
        this.file = file;
        this.settings = settings;
    }

    /**
     * 解析金额值
     *
     * @param content 字符串内容
     * @return 解析后的金额
     * @throws InvalidValueException 如果数据为空或数据有错，抛出此异常
     */
    private double parseAmount(String content) throws InvalidValueException {
        if (TextUtils.isEmpty(content)) {
            throw new InvalidValueException();
        }

        // Keeps only digits, '.', '+', '-', 'E' and 'e', so currency signs, spaces and thousands
        // separators vanish: "¥1,234.50" becomes "1234.50" and parses to 1234.5, while text with
        // none of these becomes "" and fails.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (Character.isDigit(c) || c == '.' || c == '+' || c == '-' || c == 'E' || c == 'e') {
                sb.append(c);
            }
        }

        String num = sb.toString();
        try {
            return Double.valueOf(num);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        throw new InvalidValueException();
    }

    /**
     * 将文件转存为 utf-8 编码的临时文件，连续的回车换行合并为一个换行符；
     * 紧接在逗号前的换行仅在引号内时保留。
     */
    private File normalizeCsv(Context context, File input) throws IOException {
        InputStreamReader reader = null;
        OutputStreamWriter writer = null;

        File csvFile = null;
        try {
            // The source is decoded with whatever charset EncodingDetector picks for it, and the
            // copy is always written out as UTF-8.
            String charsetName = EncodingDetector.detectEncoding(input, 1024, "utf-8");

            csvFile = File.createTempFile(input.getName(), null);
            reader = new InputStreamReader(new FileInputStream(input), Charset.forName(charsetName));
            writer = new OutputStreamWriter(new FileOutputStream(csvFile), "utf-8");

            // gotLf marks a line break that has been read but not yet written; lf holds the
            // character to emit for it, which is only ever '\n'.
            boolean gotLf = false;
            int lf = -1;

            boolean inQuotes = false;

            int c;
            while ((c = reader.read()) != -1) {
                if (c == ',') { // Comma
                    // A break just before a comma is kept only inside quotes, so "a\n,b" outside
                    // quotes becomes "a,b" and the break does not start a new row.
                    if (gotLf && inQuotes) {
                        writer.write(lf);
                    }
                    writer.write(c);

                    gotLf = false;
                    continue;
                }

                if (c == 13 || c == 10) { // 收集所有连续的回车换行符
                    // Any run of '\r' and '\n', such as "\r\n\r\n", becomes one pending '\n'; a
                    // run at the very end of the input is never written.
                    if (!gotLf) {
                        gotLf = true;
                        lf = 10;
                    }
                    continue;
                }

                if (gotLf) {
                    writer.write(lf);

                    gotLf = false;
                }
                writer.write(c);

                // Each quote flips the state, so an escaped "" inside a field flips it twice and
                // leaves it unchanged.
                if (c == '"') {
                    inQuotes = !inQuotes;
                }
            }

            writer.flush();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // importRecords takes ownership of the returned temporary file and deletes it in its
        // finally block.
        return csvFile;
    }

    /**
     * 获取column列的值，column从1开始。如果column指向无效列，则返回null。
     *
     * @return 如果column指向无效列，则返回null
     */
    private String getColumnValue(long lineNum, String[] row, int column) {
        String value = null;
        // Columns are 1-based, so column 3 reads row[2]. A null or empty row, a column of 0 or
        // less, or a column past the row's end all give null; non-empty values are trimmed.
        if (row != null && row.length > 0) {
            if (column <= 0) {
                return null;
            }

            if (column > row.length) {
                return null;
            }

            value = row[column - 1];
            if (!TextUtils.isEmpty(value)) {
                value = value.trim();
            }
        }

        return value;
    }


    /**
     * 从csv中读取一条记录
     */
    private ImportRecord parseRecord(Context context, long lineNum, String[] row) {
        ImportRecord record = new ImportRecord();

        try {
            // Without a parseable amount the row is skipped by returning null; a null row from
            // readRow ends up here too, because every column value is then null.
            record.amount = parseAmount(getColumnValue(lineNum, row, settings.amountColumn));
        } catch (InvalidValueException e) {
            e.printStackTrace();
            return null;
        }

        record.categoryName = getColumnValue(lineNum, row, settings.categoryColumn);

        record.parentCategoryName = getColumnValue(lineNum, row, settings.parentCategoryColumn);
        if (!TextUtils.isEmpty(record.parentCategoryName) && TextUtils.isEmpty(record.categoryName)) {
            // 仅指定了父分类时，将其作为分类
            record.categoryName = record.parentCategoryName;
            record.parentCategoryName = null;
        }

        // A non-empty fixed account name overrides the account column for every row.
        if (!TextUtils.isEmpty(settings.fixedAccountName)) {
            record.accountName = settings.fixedAccountName;
        } else {
            record.accountName = getColumnValue(lineNum, row, settings.accountColumn);
        }

        record.note = getColumnValue(lineNum, row, settings.noteColumn);

        try {
            record.datePosted = parseTime(getColumnValue(lineNum, row, settings.datePostedColumn));
        } catch (DateParseException e) {
            e.printStackTrace();
            if (settings.datePostedColumn > 0) { // 指定了日期列，但解析日期出错，则认为数据非法
                return null;
            } else {
                // With no date column configured, a failed parse falls back to the current time in
                // whole seconds.
                record.datePosted = (int) (System.currentTimeMillis() / 1000);
            }
        }

        record.projectName = getColumnValue(lineNum, row, settings.projectColumn);

        record.merchantName = getColumnValue(lineNum, row, settings.merchantColumn);

        switch (settings.typeParsePolicy) {
            case COLUMN_LABEL:
                String label = getColumnValue(lineNum, row, settings.typeColumn);
                if (TextUtils.isEmpty(label)) {
                    return null;
                }

                // Labels must match the configured expense or income text exactly, case included,
                // after trimming; any other label drops the row.
                if (label.equals(settings.expenseLabel)) {
                    record.type = TransactionType.EXPENSE;
                } else if (label.equals(settings.incomeLabel)) {
                    record.type = TransactionType.INCOME;
                } else {
                    return null;
                }
                break;

            case ONLY_EXPENSE:
                record.type = TransactionType.EXPENSE;
                break;

            case ONLY_INCOME:
                record.type = TransactionType.INCOME;
                break;

            case FOLLOW_AMOUNT:
                // Zero and negative amounts count as expense, and the amount keeps its sign: -12.5
                // stays -12.5 with type EXPENSE.
                if (record.amount > 0) {
                    record.type = TransactionType.INCOME;
                } else {
                    record.type = TransactionType.EXPENSE;
                }
                break;

            default:
                return null;
        }


        return record;
    }

    /**
     * 读取当前行
     *
     * @return 当前行的数组表示；列数为0时返回null
     * @throws java.io.IOException
     */
    private String[] readRow(CsvFileReader csvReader) throws IOException {
        // Sized by the reader's column count for the current record; zero columns give null, which
        // parseRecord turns into a skipped row.
        String[] fields = new String[csvReader.getColumnCount()];
        if (fields.length <= 0) {
            return null;
        }

        for (int i = 0; i < fields.length; i++) {
            fields[i] = csvReader.get(i);
        }

        return fields;
    }

    /**
     * 解析时间，返回秒数
     */
    private int parseTime(String time) throws DateParseException {
        long parsedTime = TimeParser.parseTime(time);
        // Milliseconds from TimeParser are cut to whole seconds, so 90500 ms gives 90.
        return (int) (parsedTime / 1000);
    }


    public List<ImportRecord> importRecords() throws IOException {
        File csvFile = null;
        CsvFileReader csvReader = null;
        try {
            csvFile = normalizeCsv(context, file);
            // Detection runs again on the rewritten file, which normalizeCsv always writes as
            // UTF-8; the result sets the charset that CsvFileReader decodes with.
            String charsetName = EncodingDetector.detectEncoding(csvFile, 100, "utf-8");

            csvReader = new CsvFileReader(csvFile.getAbsolutePath(), ',',
                    Charset.forName(charsetName));

            List<ImportRecord> records = new ArrayList<ImportRecord>();
            // line counts every row read, header included, and is passed to parseRecord; a header
            // row is dropped like any other row whose amount column holds no number.
            int line = 0;
            while (csvReader.readRecord()) {
                String[] fields = readRow(csvReader);
                ImportRecord record = parseRecord(context, line, fields);
                if (record != null) {
                    records.add(record);
                }

                line++;
            }

            return records;
        } finally {
            // The reader is closed before the temporary file is deleted, and errors from closing
            // are only printed, so they do not hide an exception thrown in the try block.
            if (csvReader != null) {
                try {
                    csvReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (csvFile != null) {
                csvFile.delete();
            }

        }
    }
}
