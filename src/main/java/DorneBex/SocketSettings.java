package DorneBex;

/**
 * Socket options a connection context may carry for the transports.
 */
public interface SocketSettings {
}
