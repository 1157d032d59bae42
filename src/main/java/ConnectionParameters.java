/*
 * Serializable holder for a host name and a port, initialised to no host and port 0.
 */
import java.io.Serializable;

public class ConnectionParameters implements Serializable
{

    static final long serialVersionUID = 22L;
    int port;
    String host;

    public ConnectionParameters()
    {
        port = 0; // Default sock port value
        host = null;
    }
}
