/*
 * Declares a public class with no fields or methods.
 */
package dorrito.apph.data.reader;

public class VCOFormatReader {
	
}
