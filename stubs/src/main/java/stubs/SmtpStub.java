package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

/**
 * SMTP stand-in: a GreenMail SMTP server on 127.0.0.1 that accepts every mail (no authentication)
 * and prints each one it receives. Argument: the port. Stop it with Ctrl+C.
 */
public class SmtpStub {

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    greenMail.start();
    System.out.println("SMTP stand-in listening on 127.0.0.1:" + port);
    int printed = 0;
    while (true) {
      greenMail.waitForIncomingEmail(1000, printed + 1);
      MimeMessage[] messages = greenMail.getReceivedMessages();
      for (; printed < messages.length; printed++) {
        System.out.println("----- mail " + (printed + 1) + " to " + GreenMailUtil.getAddressList(messages[printed].getAllRecipients()));
        System.out.println(GreenMailUtil.getWholeMessage(messages[printed]));
      }
    }
  }
}
