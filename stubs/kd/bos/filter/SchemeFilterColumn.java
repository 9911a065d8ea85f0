// Stand-in for the host platform's SchemeFilterColumn: a column of the filter scheme panel.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    public SchemeFilterColumn() {
    }
}
