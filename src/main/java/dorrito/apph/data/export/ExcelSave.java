/*
 * Writes plot datasets into a new Excel workbook with the jxl library, one sheet per dataset. A
 * caller first sets the target path with setOutputFile and then calls write. write rebuilds the
 * cell formats, creates every sheet, and fills each sheet with a short header block followed by
 * two numeric columns for x and y. It then writes and closes the workbook. Sheet index i always
 * holds datasets[i].
 */
package dorrito.apph.data.export;

import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.security.OEMManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.jfree.data.xy.XYSeries;

/**
 * Writes plot datasets to an Excel workbook, one sheet per dataset.
 */
public class ExcelSave
{
    
    private WritableCellFormat timesBoldUnderline;
    /**
     * Plain 10pt Times format that addLabel and addNumber attach to every cell; initFonts rebuilds
     * it on each write.
     */
    private WritableCellFormat times;
    /**
     * Target path that write turns into a File; it must be set before write is called.
     */
    private String inputFile;

    public void setOutputFile(String inputFile){
        this.inputFile = inputFile;
    }

    public void write(PlotDataset2[] datasets) throws IOException,WriteException{
        
        // The formats must exist before createContent runs, because every added cell references
        // times.
        initFonts();
        
        File file = new File(inputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(new Locale("en","EN"));
        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        
        // create sheets
        for(int i=0; i<datasets.length; i++){
            // Every sheet is created before any is filled, at index i, so getSheet(i) in the next
            // loop returns the sheet named after datasets[i].
            workbook.createSheet(datasets[i].getName(), i);
        }
        
        // write content
        for(int i=0; i<datasets.length; i++){
            WritableSheet excelSheet = workbook.getSheet(i);
            createContent(excelSheet, datasets[i]);
        }

        // Errors from writing the workbook are passed on to the caller after the workbook is closed.
        try{
            workbook.write();
        }catch(IOException e){
            workbook.close();
            throw e;
        }
        
        workbook.close();
    
    }

    private void initFonts() throws WriteException{

        // Formatting for normal cells
        WritableFont times10pt = new WritableFont(WritableFont.TIMES, 10);
        times = new WritableCellFormat(times10pt);
        times.setWrap(false);

        // set the title format, bold underline
        WritableFont times10ptBoldUnderline = new WritableFont(WritableFont.TIMES, 10, WritableFont.BOLD, false,
                UnderlineStyle.SINGLE);
        timesBoldUnderline = new WritableCellFormat(times10ptBoldUnderline);
        timesBoldUnderline.setWrap(true); // text wrap

    }

    private void createContent(WritableSheet sheet, PlotDataset2 dataset) throws WriteException, RowsExceededException{

        int row = 0;
        // Layout: row 0 holds the measurement title, rows 1 to 3 hold Title, xUnit and yUnit, row
        // 4 stays empty, row 5 holds the x/y headers, and data starts at row 6.
        addLabel(sheet, 0, row, OEMManager.getMeasurementTitle()); row++;
        addLabel(sheet, 0, row, "Title"); addLabel(sheet, 1, row, dataset.getName()); row++;
        addLabel(sheet, 0, row, "xUnit"); addLabel(sheet, 1, row, dataset.getxUnit().toString()); row++;
        addLabel(sheet, 0, row, "yUnit"); addLabel(sheet, 1, row, dataset.getyUnit().toString()); row++;
        row++;
        addLabel(sheet, 0, row, "x");     addLabel(sheet, 1, row, "y"); row++;
        XYSeries xys = dataset.getFullData();
        for(int i=0; i<xys.getItemCount(); i++){
            double x = xys.getDataItem(i).getXValue();
            double y = xys.getDataItem(i).getYValue();
            // Point i lands in row 6+i. For example, three points fill rows 6, 7 and 8, with x in
            // column 0 and y in column 1.
            addNumber(sheet, 0, row+i, x); addNumber(sheet, 1, row+i, y);
        }

    }

    private void addNumber(WritableSheet sheet, int column, int row, Double integer) throws WriteException, RowsExceededException{
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, integer, times);
        sheet.addCell(number);
    }

    private void addLabel(WritableSheet sheet, int column, int row, String s) throws WriteException, RowsExceededException {
        Label label;
        label = new Label(column, row, s, times);
        sheet.addCell(label);
    }
    
}
