/*
 * Holds one account book template's name, type, image URIs and description, and can be serialized.
 */
package bravevex.lonicera.template;

import java.io.Serializable;

import bravevex.lonicera.storage.accountbook.AccountBookType;

public class AccountBookTemplate implements Serializable {
    public String name;
    public AccountBookType type;
    public String coverUri;
    public String logoUri;
    public String description;
}
