/*
 * Holds five rows of timing values (sample count, div, lp, hp), each starting at 1, and fills them
 * from a text file laid out as fixed six-line blocks. toString prints one comma-separated row per
 * index.
 */
package dorrito.apph.config.meas;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MeasurementTimingConfiguration {
    /**
     * The four arrays are parallel, so index i of each describes the same row, and getFromFile
     * assumes they all have samples.length entries.
     */
    public int[] samples = { 1, 1, 1, 1, 1};
    public int[] div = { 1, 1, 1, 1, 1};
    public int[] lp = { 1, 1, 1, 1, 1};
    public int[] hp = { 1, 1, 1, 1, 1};
	
    public MeasurementTimingConfiguration() {
		
    }

    /** 
     * Read the configuration from the given file
     * @param fName
     * @return
     */
    public static MeasurementTimingConfiguration getFromFile(String fName) {
        MeasurementTimingConfiguration r = new MeasurementTimingConfiguration();

        FileInputStream fstream;
        DataInputStream in = null;
        try {
            fstream = new FileInputStream(fName);
            in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String str;
            // Reads at most samples.length blocks, and a null from readLine at any point ends
            // reading, so later rows keep their default of 1.
            for (int i = 0; i < r.samples.length; i++) {
                // each block starts with two lines that are skipped
                str = br.readLine(); if (str == null) break;
                str = br.readLine(); if (str == null) break;
                str = br.readLine(); if (str == null) break;
                // The text after the first 12 characters is an exponent, not a count; for example,
                // 10 gives samples 1024.
                int n = Integer.parseInt(str.substring(12));
                r.samples[i] = (int)Math.pow(2,n);
                str = br.readLine();if (str == null) break;
                int a = Integer.parseInt(str.substring(6));
                r.div[i] = a;
                str = br.readLine();if (str == null) break;
                int b = Integer.parseInt(str.substring(5));
                r.lp[i] = b;
                str = br.readLine();if (str == null) break;
                int c = Integer.parseInt(str.substring(5));
                r.hp[i] = c;
            }
        } catch (Exception e) {
            // A parse or I/O failure is only printed, so rows filled before it stay set and the
            // caller still gets the object back.
            e.printStackTrace();
        } finally {
            // Closing the DataInputStream also closes the FileInputStream it wraps.
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
        return r;
    }

    public String toString() {
        String r = "";
        for(int i = 0; i < samples.length; i++)
            r = r + samples[i] + ", " + div[i] + ", "+lp[i] + ", "+ hp[i] + "\n";
        return r;
    }
    
	
}
