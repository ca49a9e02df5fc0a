/*
 * Unchecked exception for response types that cannot be converted.
 */
package ua.in.citybus.networking;

public class ConverterException extends RuntimeException {
    public ConverterException(String msg) {
        super(msg);
    }
}
