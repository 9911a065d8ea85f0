// Stand-in for the host platform's Excel reader: reads a real .xlsx with POI and hands every row of the first sheet (blank rows too) to the handler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws IOException {
        try (Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                SheetHandler.ParsedRow parsed = new SheetHandler.ParsedRow(r);
                if (row != null) {
                    for (Cell cell : row) {
                        String text = formatter.formatCellValue(cell);
                        if (text != null && !text.trim().isEmpty()) {
                            parsed.put(cell.getColumnIndex(), text);
                        }
                    }
                }
                handler.handleRow(parsed);
            }
        }
    }
}
