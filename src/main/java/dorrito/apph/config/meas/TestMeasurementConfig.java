/*
 * Keeps one shared static list of two-value rows that the user can write to or read from a chosen
 * file as separator-delimited text. Loading appends rows to the list and then sorts the whole list
 * by first value, then by second.
 */
package dorrito.apph.config.meas;

import dorrito.apph.data.FileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/** 
 * Class for loading and saving the list of double[] similar to a data table.
 *
 */
public class TestMeasurementConfig {
    /**
     * Every method reads or changes this same static list, and each row must hold at least two
     * entries.
     */
    public static ArrayList<double[]> data = new ArrayList<double[]>();

    @Deprecated
    public static void userSave() {
        File f = FileManager.userSaveFileExtendedFC("Save File", "Save");
        if (f == null) { return; }
        PrintWriter pw = null;
        try {
            // An existing file skips createNewFile and is then truncated by PrintWriter.
            if (!f.exists())
                f.createNewFile();
            pw = new PrintWriter(f);

            for (double[] row : data) {
                // Locale.ROOT writes a dot as the decimal separator so that userLoad can parse it
                // back; for example, {3.6, 1.234} is written as "4;1.23".
                pw.append(String.format(Locale.ROOT, "%.0f;%.2f\n", row[0], row[1]));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (pw != null)
                pw.close();
        }
    }

    @Deprecated
    public static void userLoad() {
        File f = FileManager.userLoadFile("Load File", "Load");
        if (f == null) { return; }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(f));
            String str = br.readLine();
            while (str != null) {
                // Either ';' or ',' separates the two fields, and parsed rows are added to the
                // existing data rather than replacing it.
                String[] strV = str.split("[;,]");
                data.add(new double[]{Double.parseDouble(strV[0].trim()), Double.parseDouble(strV[1].trim())});
                str = br.readLine();
            }

            sort();

        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) { }
            }
        }

    }

    /**
     * Orders rows ascending by the first value, breaks ties with the second, and equal rows
     * compare as 0.
     */
    public static void sort() {
        Collections.sort(data, new Comparator<double[]>() {
            public int compare(double[] a, double[] b) {
                if (a[0] - b[0] < 0) return -1;
                else if (a[0] - b[0] > 0) return 1;
                else {
                    if (a[1] - b[1] < 0) return -1;
                    else if (a[1] - b[1] > 0) return 1;
                    else return 0;
                }
            }
        });
    }
}
