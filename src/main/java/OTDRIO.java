import java.io.IOException;

/**
 * Device-neutral I/O. Only read and write declare OTDRIOException; connect reports failure through
 * its return value.
 */
public interface OTDRIO {

    /**
     * Extends IOException, so handlers for IOException also catch it.
     */
    static class OTDRIOException extends IOException {

        static final long serialVersionUID = 15;

        public OTDRIOException(String message) {
            super(message);
        }
    }
    //*****************************************************************************************************************************
    //* Methods definitions
    //*****************************************************************************************************************************
    //* Call if you want connect to some device(device depends on concrete class).
    //* Return true if successful false otherwise.

    public boolean connect();

    //* Call if you want disconnect from connected device(if device connected).

    public void disconnect();

    //* Call if you want write string to device.
    public void writeString(String str);

    //* Call if you want write byte.
    //* Throws OTDRIOException if IO error.
    public void write(int b) throws OTDRIOException;

    //* Call if you want read byte from device(device depends on concrete class).
    //* Throws OTDRIOException if IO error.
    public int read() throws OTDRIOException;

    //* Call if you want read string from device(device depends on concrete class).
    public String readString();
}
