/*
 * Renders a device's properties as an HTML table in a read-only text pane inside a fixed-size
 * modal dialog. setDevice fills the pane and records in count how many option rows it wrote, and
 * showDialog uses that count to size the window. setDevice must therefore be called before
 * showDialog for the height to match the content. Escape is bound to a window-closing event, which
 * disposes the dialog because of DISPOSE_ON_CLOSE.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.ConnectionType;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class DeviceInfoDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Kept only to centre the dialog on it in showDialog.
     */
    private final Component parent;

    private static final KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    /**
     * Key shared by the root pane's input map and action map to link the Escape stroke to the
     * closing action.
     */
    public static final String dispatchWindowClosingActionMapKey = "com.spodding.tackline.dispatch:WINDOW_CLOSING";

    private JPanel infoPanel;
    private JTextPane infoTextPane;

    /**
     * Number of option rows last written by setDevice; it keeps its previous value when setDevice
     * gets null.
     */
    private int count = 0;

    public DeviceInfoDialog(JFrame parent) {
        super(parent, Lang.get(Str.DIALOG_DEVICEINFO_TITLE), true);
        DialogHelper.installEscapeToCloseDialog(this);
        this.setLayout(new MigLayout("insets 0", "", ""));
        // getInfoPanel creates the panel and its text pane on first use, so later setDevice calls
        // fill this same pane.
        this.add(getInfoPanel(), "push, grow");
        this.parent = parent;
    }

    public void showDialog() {
        // Height grows 28 pixels per option row: with three options count is 3 and the height is
        // 207 + 84 = 291; with none, setDevice sets count to 1, giving 235.
        this.setSize(520, 207 + count * 28);
        this.setResizable(false);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Done on each show; putting the same key again replaces the earlier entries in both maps.
        installEscapeCloseOperation(this);
        this.setLocationRelativeTo(parent);
        this.setVisible(true);
    }

    /**
     * Binds the Escape key of the given dialog to dispatching a
     * WindowEvent.WINDOW_CLOSING event to it, so pressing Escape behaves the
     * same as closing the dialog through its window decoration.
     * 
     * @param dialog
     *            <code>JDialog</code> to close with Escape VK key
     */
    public static void installEscapeCloseOperation(final JDialog dialog) {
        Action dispatchClosing = new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent event) {
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        };
        JRootPane root = dialog.getRootPane();
        // WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever component inside the dialog has focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke,
                dispatchWindowClosingActionMapKey);
        root.getActionMap().put(dispatchWindowClosingActionMapKey, dispatchClosing);
    }

    private JPanel getInfoPanel() {
        if (infoPanel == null) {
            infoPanel = new JPanel(new MigLayout("insets 5", "", ""));
            infoPanel.add(getInfoTextPane(), "push, grow");
        }
        return infoPanel;
    }

    private JTextPane getInfoTextPane() {
        if (infoTextPane == null) {
            infoTextPane = new JTextPane();
            infoTextPane.setEditable(false);
            // The HTML content type makes setText render the table markup built by setDevice
            // instead of showing the tags.
            infoTextPane.setContentType("text/html");
            infoTextPane.setMargin(new Insets(7, 7, 7, 7));
            // Not opaque, so the dialog's background shows through the pane.
            infoTextPane.setOpaque(false);
        }
        return infoTextPane;
    }

    private String bold(String text) {
        return "<b>" + text + "</b>";
    }

    /**
     * Builds the whole document in one buffer and replaces the pane text at the end, so earlier
     * content never lingers. A null device gives a one-sentence message and leaves count
     * untouched.
     */
    public void setDevice(APDevice device) {
        StringBuffer buffer = new StringBuffer();
        if (device == null) {
            buffer.append(String.format("<html>%s.</html>", Lang.get(Str.DIALOG_DEVICEINFO_NODEVICE)));
        } else {
            // Each row pairs a bold localized label cell with a value cell; values are inserted as
            // the device returns them.
            buffer.append("<html><table style='font-size:15pt;font-family:Dialog'>");

            buffer.append("<tr>"
                    + "<td>" + bold(Lang.get(Str.DIALOG_DEVICEINFO_DEVICE)) + "</td>");
            buffer.append("<td>" + device.getDeviceName().toString() + "</td></tr>");

            buffer.append("<tr>"
                    + "<td>" + bold(Lang.get(Str.DIALOG_DEVICEINFO_FW)) + "</td>");
            buffer.append("<td>" + device.getFirmwareVersion() + "</td></tr>");

            buffer.append("<tr>"
                    + "<td>" + bold(Lang.get(Str.DIALOG_DEVICEINFO_CONN)) + "</td>");
            // Only Ethernet adds a detail, the IP address; any connection type other than the
            // three listed gets the localized fallback text.
            if (device.getConnectionType() == ConnectionType.USB) {
                buffer.append("<td>" + "USB" + "</td></tr>");
            } else if (device.getConnectionType() == ConnectionType.GPIB) {
                buffer.append("<td>" + "GPIB" + "</td></tr>");
            } else if (device.getConnectionType() == ConnectionType.ETHERNET) {
                buffer.append("<td>" + String.format("LAN (%s)",
                        device.getIPAddressAsString()) + "</td></tr>");
            } else {
                buffer.append(String.format("<td>%s</td></tr>", Lang.get(Str.DIALOG_DEVICEINFO_NOCONN)));
            }

            buffer.append("<tr>"
                    + "<td>" + bold(Lang.get(Str.DIALOG_DEVICEINFO_MACADDRESS)) + "</td>");
            buffer.append("<td>" + device.getMAC() + "</td></tr>");

            buffer.append("<tr>"
                    + "<td>" + bold(Lang.get(Str.DIALOG_DEVICEINFO_SERIAL)) + "</td>");
            buffer.append("<td>" + device.getSerial() + "</td></tr>");

            // Label for the options section, placed only in the first option row.
            String strOpt = bold(Lang.get(Str.DIALOG_DEVICEINFO_OPTION));
            if (hasOptions(device)) {
                // count is reset, then incremented once per option row, so the test count++ > 0 is
                // false only for the first row, which gets the label. Later rows get an empty
                // first cell. For example, with AM and TRAN present, the AM row carries the label,
                // the TRAN row does not, and count ends at 2.
                count = 0;
                if (device.hasOptionLN()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_LN),
                            Lang.get(Str.NAMES_OPTION_DESC_LN)));
                }
                if (device.hasOptionAM()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_AM),
                            Lang.get(Str.NAMES_OPTION_DESC_AM)));
                }
                if (device.hasOptionAPN()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_APN),
                            Lang.get(Str.NAMES_OPTION_DESC_APN)));
                }
                if (device.hasOptionPULSE()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_PULSED),
                            Lang.get(Str.NAMES_OPTION_DESC_PULSED)));
                }
                if (device.hasOptionNPS()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_NPS),
                            Lang.get(Str.NAMES_OPTION_DESC_NPS)));
                }
                if (device.hasOptionTRAN()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_TRAN),
                            Lang.get(Str.NAMES_OPTION_DESC_TRAN)));
                }
                if (device.hasOptionBURST()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_BURST),
                            Lang.get(Str.NAMES_OPTION_DESC_BURST)));
                }
                if (device.hasOptionTSTAB()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_TSTAB),
                            Lang.get(Str.NAMES_OPTION_DESC_TSTAB)));
                }
                if (device.hasOptionVCO()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_VCO),
                            Lang.get(Str.NAMES_OPTION_DESC_VCO)));
                }
                if (device.hasOptionSPEC()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_SPEC),
                            Lang.get(Str.NAMES_OPTION_DESC_SPEC)));
                }
                if (device.hasOptionLO()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_LO),
                            Lang.get(Str.NAMES_OPTION_DESC_LO)));
                }
                if (device.hasOptionGPIB()) {
                    buffer.append(String.format("<tr><td>%s</td><td><b>%s</b> - %s</td></tr>", 
                            count++ > 0 ? "" : strOpt, 
                            Lang.get(Str.NAMES_OPTION_GPIB),
                            Lang.get(Str.NAMES_OPTION_DESC_GPIB)));
                }
            } else {
                // One placeholder row is shown, so count is 1 to reserve one row of height.
                count = 1;
                buffer.append("<tr><td>" + strOpt + "</td><td>" + Lang.get(Str.DIALOG_DEVICEINFO_NOCONN) + "</td></tr>");
            }
            buffer.append("</table></html>");
        }
        getInfoTextPane().setText(buffer.toString());
    }

    /**
     * True when at least one of the twelve option flags is set; it tests the same twelve flags
     * that setDevice turns into rows, so a true result yields at least one row.
     */
    private boolean hasOptions(APDevice device) {
        if (!device.hasOptionAM() &&
                !device.hasOptionAPN() &&
                !device.hasOptionBURST() &&
                !device.hasOptionGPIB() &&
                !device.hasOptionLN() &&
                !device.hasOptionPULSE() &&
                !device.hasOptionSPEC() &&
                !device.hasOptionTRAN() &&
                !device.hasOptionTSTAB() &&
                !device.hasOptionVCO() &&
                !device.hasOptionNPS() &&
                !device.hasOptionLO()) {
            return false;
        }
        return true;
    }

}
