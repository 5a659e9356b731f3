/*
 * Turns an input stream into a value of type T; any failure is thrown as an exception.
 */
package mirevel;

import java.io.InputStream;

public interface IParser<T> {
	public T parse(InputStream is) throws Exception;
}
