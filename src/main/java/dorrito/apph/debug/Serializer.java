package dorrito.apph.debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Provides a pair of static functions which allow saving and loading of an object to/from a file.
 */
public class Serializer
{
	/**
	 * Saves the given object to a file with the given filename,
	 * and prints a message stating the result of the operation.
	 * 
	 * @param obj the object to save
	 * @param dest the filename of the file to which the object should be written
	 */
	public static void save(Object obj, Path dest)
	{
		// Failures are only reported on stderr; callers cannot tell whether the save succeeded.
		try
		{
			// Create directories if necessary
			if(dest.getParent() != null && Files.notExists(dest.getParent()))
				Files.createDirectories(dest.getParent());

			// Overwrite current file
			if(Files.notExists(dest))
				Files.createFile(dest);

			// Serialize data into file
			try(
					FileOutputStream file_out = new FileOutputStream(dest.toFile());
					ObjectOutputStream out = new ObjectOutputStream(file_out))
			{
				// obj and everything it references must be Serializable, or this throws an
				// IOException that is caught below.
				out.writeObject(obj);
			}

			// Inform the user
			System.out.printf("Saved %s to %s%n", obj.getClass().getSimpleName(), dest);
		}
		catch(IOException e)
		{
			System.err.printf("Failed to save %s to %s: %s%n", obj.getClass().getSimpleName(), dest, e);
		}
	}

	/**
	 * Loads the given object from the given file, and prints a message
	 * indicating the objects type and a success or failure status.
	 * 
	 * @param src the file from which data should be read
	 * @return the object stored within src, or null on failure.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T load(File src)
	{
		try
		{
			// De-serialize data
			try(
					FileInputStream file_in = new FileInputStream(src);
					ObjectInputStream in = new ObjectInputStream(file_in))
			{
				// The cast to T is unchecked, so a wrong type only fails later at the caller's
				// assignment.
				Object obj = in.readObject();

				if(null != obj)
					System.out.printf("Loaded %s from %s%n", obj.getClass().getSimpleName(), src.getName());

				return (T) obj;
			}
		}
		catch(FileNotFoundException e)
		{
			System.err.printf("Could not find file %s: %s%n", src.getName(), e);
		}
		catch(IOException e)
		{
			System.err.printf("Failed to deserialize data in file %s: %s%n", src.getName(), e);
		}
		catch(ClassNotFoundException e)
		{
			System.err.printf("Could not find class in file %s: %s%n", src.getName(), e);
		}
		// If execution hit any of the catches, load failed
		System.out.printf("Failed to load data from %s%n", src.getName());
		// Null means failure, but a file that stored null also returns null.
		return null;
	}
}
