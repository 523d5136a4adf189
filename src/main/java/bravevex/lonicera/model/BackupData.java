package bravevex.lonicera.model;

import java.util.Collection;
import java.util.List;

public class BackupData {

    public String version;

    /**
     * The declared element type, not the field name, decides what each list holds; for example
     * budgets holds the tags (Category).
     */
    public List<Account2> repayments;
    public List<Category> budgets;
    public List<Budget> cycles;
    public List<Project> reminders;
    public List<RepeatBill> merchants;
    public List<Account> scopes;
    public List<Category2> categories;
    public List<MerchantItem> blenders;
    public List<SyncInfo> projects;
    public List<Transfer> notes;
    public List<Transaction> transactions;
    public List<RecurringPlan> currencies;
    public Collection<SimpleDate> images;
}
