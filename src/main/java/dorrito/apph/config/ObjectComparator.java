/*
 * Logs a field-by-field comparison of two objects of the same class. Only fields declared on that
 * class itself are read, not inherited ones. Primitive fields are compared by value, all others by
 * reference identity.
 */
package dorrito.apph.config;

import dorrito.cm.log.Logger;

import java.lang.reflect.Field;

public class ObjectComparator
{
	public static void compareObjects(Object obj1, Object obj2)
	{
		// Objects of different classes are reported as an error and nothing is compared.
		if (obj1.getClass() != obj2.getClass())
		{
			Logger.error("Objects are not of the same class");
			return;
		}
		for (Field field : obj1.getClass().getDeclaredFields())
		{
			try
			{
				if (field.getType().isPrimitive())
				{
					Object value1 = field.get(obj1);
					Object value2 = field.get(obj2);

					// Primitives come back boxed, so equals compares their values.
					if (!value1.equals(value2))
					{
						// The escape sequences color the text between them red, or green for
						// matches, on terminals that support ANSI codes.
						Logger.warning("Field %s has %s different values %s", field.getName(), "\u001b[0;31m", "\u001b[0m");
						Logger.warning("Value in obj1: " + value1 + " Value in obj2: " + value2);
					}
					else
					{
						Logger.info("Field: %s has %s identical values %s -> " + value1, field.getName(), "\u001b[0;32m", "\u001b[0m");
					}
				}
				else
				{
					Object value1 = field.get(obj1);
					Object value2 = field.get(obj2);
					// Compares identity, so two distinct but equal objects, such as equal strings,
					// are reported as different.
					if (value1 != value2)
					{
						Logger.warning("Reference %s is %s different %s",  field.getName(), "\u001b[0;31m", "\u001b[0m");
						Logger.warning("Reference in obj1: " + value1 + " Reference in obj2: " + value2);
					}
					else
					{
						Logger.info("Reference: %s has %s identical values %s -> " + value1, field.getName(), "\u001b[0;32m", "\u001b[0m");
					}
				}
			}
			catch (IllegalAccessException e)
			{
				Logger.error("Error accessing field: " + field.getName(), e);
			}
		}
	}
}
