package emas.sign;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * The rows of the certificate table and, in the same order, the keystore aliases they stand for.
 */
public class TableEntriesBean {

    private List<String> aliases;
    private TableModel tableModel;

    /**
     * Row i of the table model stands for aliases.get(i). Both are kept as given, not copied.
     */
    public TableEntriesBean(List<String> aliases, TableModel tableModel) {
        this.aliases = aliases;
        this.tableModel = tableModel;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public TableModel getTableModel() {
        return tableModel;
    }
}
