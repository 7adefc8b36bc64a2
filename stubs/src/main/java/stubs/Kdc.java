// Starts a real KDC, Apache Kerby's SimpleKdcServer, in this JVM: a local realm made for the run, for the Kerberos mode.
package stubs;

import java.io.File;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * The realm EXAMPLE.COM on localhost, over TCP only, with the Thrift service's principal
 * hive/localhost and the client principal alice. One folder holds the krb5.conf that points at
 * the KDC, both keytabs and alice's ticket cache.
 */
public final class Kdc {

    public static final String SERVICE = "hive/localhost@EXAMPLE.COM";
    public static final String CLIENT = "alice@EXAMPLE.COM";

    private Kdc() {
    }

    public static void start(File dir, int port) throws Exception {
        dir.mkdirs();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcHost("localhost");
        kdc.setKdcTcpPort(port);
        kdc.setAllowUdp(false);
        // Writes krb5.conf into the folder.
        kdc.init();
        kdc.start();
        // The realm is new each run: a keytab of an earlier run would add its old keys.
        File clientKeytab = new File(dir, "alice.keytab");
        keytab(dir).delete();
        clientKeytab.delete();
        kdc.createAndExportPrincipals(keytab(dir), SERVICE);
        kdc.createAndExportPrincipals(clientKeytab, CLIENT);
        KrbClient client = kdc.getKrbClient();
        client.storeTicket(client.requestTgt(CLIENT, clientKeytab), ticketCache(dir));
    }

    // The service's keytab.
    public static File keytab(File dir) {
        return new File(dir, "hive.keytab");
    }

    public static File krb5Conf(File dir) {
        return new File(dir, "krb5.conf");
    }

    // alice's ticket-granting ticket.
    public static File ticketCache(File dir) {
        return new File(dir, "alice.cache");
    }
}
