/*
 * Mutable per-account-type summary row: the type, its sort order, exclusion and hidden flags,
 * balance totals, its accounts and a visibility flag that defaults to true.
 */
package bravevex.lonicera.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户类型状态概览
 */
public class AccountSummary {
    public AccountType type;
    public int sortIndex;
    public boolean excluded;
    public boolean hidden;
    public double balance;
    public double initialBalance;
    public List<Account> scopes = new ArrayList<>();
    public boolean visible = true;

}
