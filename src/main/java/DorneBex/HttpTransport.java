package DorneBex;

import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TIOStreamTransport;

/**
 * The Thrift calls of TransportMode=HTTP, sent as HTTP POSTs to the server's URL.
 */
class HttpTransport extends TIOStreamTransport {

    HttpTransport(String url, TransportConfig config, ConnectionContext context) {
        throw new UnsupportedOperationException("HttpTransport"); //$NON-NLS-1$
    }
}
