/*
 * Declares SpectrumFormatReader, a class with no fields or methods.
 */
package dorrito.apph.data.reader;

public class SpectrumFormatReader {
	
}
