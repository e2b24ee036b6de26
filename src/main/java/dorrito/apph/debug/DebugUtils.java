/*
 * Writes a two-dimensional double array as CSV text, where row 0 holds the x values and each
 * further row holds one series; with transposed set, rows become columns. The whole text is built
 * in memory first and then written in one call, and failures while opening, writing or closing the
 * file are printed rather than thrown.
 */
package dorrito.apph.debug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DebugUtils
{
	public static void savePlotsToCSV(File filename, String seperator, boolean transposed, String headString, String[] headers,
			double[][] values)
	{
		int lines;

		if (values != null)
			lines = values.length - 1;
		else
			return;

		// At least two rows are needed, x values plus one series; for example 3 rows give lines =
		// 2.
		if (lines < 1)
			return;

		int points = values[0].length;

		if(!filename.getPath().endsWith(".csv"))
			filename = new File(filename.getPath() + ".csv");

		if (seperator == null)
			seperator = ";";

		StringBuffer lineValues = new StringBuffer();

		if (headString != null)
			lineValues.append(headString + "\n");

		if (transposed)
		{
			//add line headers
			if (headers != null)
			{
				// The header row starts with a separator, so the x column has no header, and
				// headers[0] to headers[lines-1] name the series.
				for(int i = 0; i < lines; i++)
					lineValues.append(seperator + headers[i]);
				lineValues.append("\n");
			}

			for(int i = 0; i < points; i++)
			{
				//x-value is in the first column
				lineValues.append(String.format("%e", values[0][i]));

				for(int ii = 0; ii < lines; ii++)
					lineValues.append(String.format("%s%e", seperator, values[ii+1][i]));

				lineValues.append("\n");
			}
		}
		else
		{
			if (headers != null)
				lineValues.append(headers[0] + seperator);

			//x-values are in the first row
			for(int i = 0; i < points; i++)
				lineValues.append(String.format("%s%e",i > 0 ? seperator : "", values[0][i]));

			lineValues.append("\n");

			for(int i = 0; i < lines; i++)
			{
				if(headers != null)
					lineValues.append(headers[i+1] + seperator);

				for(int ii = 0; ii < points; ii++)
					lineValues.append(String.format("%s%e",ii > 0 ? seperator : "", values[1+i][ii]));

				lineValues.append("\n");
			}
		}

		FileWriter fw = null;
		try
		{
			fw = new FileWriter(filename);
			fw.write(lineValues.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(fw != null)
					fw.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		return;
	}
}
