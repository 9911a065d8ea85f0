// Stand-in for the host platform's entry grid: selection and row clicks.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void selectRows(int[] rows, int focus) {
        this.selectRows = rows;
    }

    public void setColumnProperty(String column, String property, Object value) {
        log("column " + column + " " + property + "=" + value);
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperLinkListeners = new java.util.ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A user's click on a hyperlink cell of the grid. */
    public void hyperLinkClick(String field, int row) {
        kd.bos.form.events.HyperLinkClickEvent evt = new kd.bos.form.events.HyperLinkClickEvent(this, field, row);
        for (kd.bos.form.events.HyperLinkClickListener l : new java.util.ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        log("cell styles " + styles);
    }
}
