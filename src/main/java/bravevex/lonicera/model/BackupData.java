package bravevex.lonicera.model;

import java.util.Collection;
import java.util.List;

public class BackupData {

    public String version;

    /**
     * The declared element type, not the field name, decides what each list holds; for example
     * budgets holds Transaction.
     */
    public List<Account> repayments;
    public List<Transaction> budgets;
    public List<Budget> cycles;
    public List<Bill> reminders;
    public List<RepeatBill> merchants;
    public List<Category> scopes;
    public List<Category2> categories;
    public List<MerchantItem> blenders;
    public List<Project> projects;
    public List<Tag> notes;
    public Collection<BackupEntry> transactions;
    public List<RecurringPlan> currencies;
    public List<SyncInfo> images;
}
