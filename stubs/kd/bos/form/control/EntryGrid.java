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

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        log("cell styles " + styles);
    }
}
