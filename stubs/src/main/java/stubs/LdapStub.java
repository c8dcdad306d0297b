package stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * LDAP stand-in: an UnboundID in-memory directory (base dc=example,dc=com) on 127.0.0.1, loaded
 * from an LDIF file. Arguments: the port and the LDIF file.
 * Anonymous search is allowed, as the License Server's LDAP login needs. Stop it with Ctrl+C.
 */
public class LdapStub {

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    String ldif = args[1];
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    int entries = server.importFromLDIF(true, ldif);
    server.startListening();
    System.out.println("LDAP stand-in listening on ldap://127.0.0.1:" + port + " with " + entries + " entries from " + ldif);
    Thread.currentThread().join();
  }
}
