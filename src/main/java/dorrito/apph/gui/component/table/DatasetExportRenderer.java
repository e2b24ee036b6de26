/*
 * Renders a PlotDataset2 table cell as one reused JLabel. The label shows the dataset name,
 * coloured by the dataset's export flag, and carries an HTML tooltip built from the dataset's
 * measurement info. Each call first sets the text and the foreground. It then calls the
 * DefaultTableCellRenderer superclass, passing the export flag in place of the table's selection
 * state, and copies the resulting background and font onto the label. Each tooltip row is guarded
 * by a show flag; a false flag yields an empty string, so that row simply drops out of the
 * concatenated table. The same label is returned for every cell, so any property not reset on a
 * call keeps its previous value.
 */
package dorrito.apph.gui.component.table;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class DatasetExportRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
    
    private static final long serialVersionUID = 111438105319956044L;
    Border unselectedBorder = null;
    Border selectedBorder = null;
    boolean isBordered = false;
    
    /**
     * Single label shared by all cells in this column; its tooltip is drawn 15 pixels below the
     * mouse point instead of at Swing's default spot.
     */
    JLabel label = new JLabel() {
        private static final long serialVersionUID = 1L;

        @Override
        public Point getToolTipLocation(MouseEvent event) {
            Point point = event.getPoint();
            point.y += 15; // Adjust the vertical offset
            return point;
        }
    };
    
    public DatasetExportRenderer(boolean isBordered) {
        // Opaque is required so that the background copied from the superclass is actually
        // painted.
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The column must hold PlotDataset2 objects; any other value type fails this cast with a
        // ClassCastException.
        PlotDataset2 data = (PlotDataset2) value;
        label.setText(data.getName());
        
        if(data.isSelectedForExport()) { // Selected datasets are drawn in black
            label.setForeground(new Color(0,0,0));
        } else {
            label.setForeground(data.getColor());
        }
        // Apply the styling of the original renderer
        JLabel label0 = (JLabel) super.getTableCellRendererComponent(table, value, data.isSelectedForExport(), hasFocus, row, column);
        label.setBackground(label0.getBackground());
        label.setFont(label0.getFont().deriveFont(Font.PLAIN)); // Table Font should not be Bold
                
        // Tooltips

        PlotDataset2.MeasurementInfo configuration = data.getMeasurementInfo();
        // NaN checks keep absent values hidden. Power shows only above -30 dBm, so -30.0 is hidden
        // while -29.9 is shown.
        boolean showType = configuration.type != null && configuration.type != PlotMeasurementType.NONE;
        boolean showFreqency = !Double.isNaN(configuration.fC) && configuration.fC > 0;
        boolean showPower = !Double.isNaN(configuration.p) && configuration.p > -30;
        boolean showLORatio = configuration.type == PlotMeasurementType.ABSOLUTE_PHASENOISE && !Double.isNaN(configuration.fBW) && configuration.fBW > 0;
        boolean showkPhi = 
                (configuration.type == PlotMeasurementType.ABSOLUTE_PHASENOISE || configuration.type == PlotMeasurementType.ADDITIVE_PHASENOISE) && 
                !Double.isNaN(configuration.kPhiA) && !Double.isNaN(configuration.kPhiB) && configuration.kPhiA > 0 && configuration.kPhiB > 0;
        // Short-circuiting means getReference() is only reached for absolute phase noise, so other
        // types never touch the reference.
        boolean showTune = configuration.type == PlotMeasurementType.ABSOLUTE_PHASENOISE && data.getReference().getReferenceMode().isExternal() && 
                !Double.isNaN(configuration.sensA) && !Double.isNaN(configuration.sensB) && configuration.sensA > 0 && configuration.sensB > 0;
        // A shift of exactly 0 dB or NaN gives no row; for example, -3.0 shows as "-3.0 dB".
        boolean showShift = ! Double.isNaN( data.getShiftDB() ) && ! ( data.getShiftDB() == 0 );

        
        String type = showType ? String.format("<tr><td><b>%s:</b></td><td>%s</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_TYPE), configuration.type.getDesc()) : "";
        String freq = showFreqency ? String.format("<tr><td><b>%s:</b></td><td>%s</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_FREQUENCY), configuration.getDUTFreqStr()) : "";
        String power = showPower ? String.format("<tr><td><b>%s:</b></td><td>%.1f %s</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_POWER), configuration.p, Lang.get(Str.UNIT_DBM)) : "";
        // Correlation and averaging rows are always present; %d needs integral values, or format
        // throws.
        String corAvg = String.format("<tr><td><b>%s:</b></td><td>%d</td></tr><tr><td><b>%s:</b></td><td> %d</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_CORR), configuration.corr, Lang.get(Str.DIALOG_DATASETTOOLTIP_AVER), configuration.aver);
        String LORatio = showLORatio ? String.format("<tr><td><b>%s:</b></td><td> %.1f %s</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_PLL), configuration.fBW, Lang.get(Str.UNIT_HZ)) : "";
        // Both constants are multiplied by 1000 to match the millivolt unit label; for example,
        // 0.25 is shown as "250.0".
        String kPhi = showkPhi ? String.format("<tr><td><b>%s:</b></td><td> %.1f / %.1f %s/%s</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_KPHI), configuration.kPhiA*1e3, configuration.kPhiB*1e3, Lang.get(Str.UNIT_MILLIVOLT), Lang.get(Str.UNIT_RADIAN)) : "";
        String tune = showTune ? String.format("<tr><td><b>%s:</b></td><td> %.1f / %.1f %s/%s</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_TUNE), configuration.sensA, configuration.sensB, Lang.get(Str.UNIT_HZ), Lang.get(Str.UNIT_VOLT)) : "";
        String pShift = showShift ? String.format("<tr><td><b>%s:</b></td><td> %.1f %s</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_SHIFT), data.getShiftDB(), Lang.get(Str.UNIT_DB)) : "";
        // %+.0f always prints a sign and no decimals, so a gain of 20 reads "+20" and -6.4 reads
        // "-6".
        String ifGain = String.format("<tr><td><b>%s:</b></td><td> %+.0f %s</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_GAIN), configuration.ifGain, Lang.get(Str.UNIT_DB));
        String time = String.format("<tr><td><b>%s:</b></td><td> %s</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_TIME), UnitConverter.time2Str(configuration.totalMeasurementTime));
        // A new SimpleDateFormat with the default pattern and locale is built on each call;
        // format(Object) accepts a Date or Number timestamp.
        String date = String.format("<tr><td><b>%s:</b></td><td>%s</td></tr>", Lang.get(Str.DIALOG_DATASETTOOLTIP_DATE), new SimpleDateFormat().format(configuration.timeStamp));

        // The row order differs from the build order: kPhi and tune come before the LO ratio row.
        label.setToolTipText("<html><table cellpadding=0>"+type+freq+power+corAvg+kPhi+tune+LORatio+pShift+ifGain+time+date+"</table></html>");
        
        
        
        
        return label;
    }
}
