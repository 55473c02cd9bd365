/* Example: runs the key exchange with a partner server, sends each message and prints the answer.
   Run: java -cp target/classes example/RsaClient.java host port algorithm message ... */
import com.ralnoro.net.crypto.CipherInterface;
import com.ralnoro.net.crypto.rsa.RsaCrypto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class RsaClient
{
    public static void main (String [] args)
            throws Exception
    {
        // args[2] is the algorithm name; getCipher also registers the new cipher in that
        // RsaCrypto's list.
        CipherInterface cipher = new RsaCrypto (args[2]).getCipher();
        Socket socket = new Socket (args[0], Integer.parseInt (args[1]));
        DataInputStream in = new DataInputStream (socket.getInputStream());
        DataOutputStream out = new DataOutputStream (socket.getOutputStream());

        // Must come first: it agrees the session keys over the same streams the messages use
        // afterwards.
        cipher.keyExchange (in, out);
        System.out.println (cipher);

        for (int i = 3; i < args.length; i++)
        {
            byte [] message = args[i].getBytes ("UTF-8");
            // Each frame is a 4-byte big-endian cipher text length followed by the cipher text,
            // and the answer is read back in the same shape.
            out.writeInt (cipher.getCipherTextLength (message.length));
            cipher.encrypt (message, 0, message.length, out);

            int length = in.readInt();
            // getMaxPlainTextLength gives an upper bound for the buffer; decrypt returns how many
            // bytes it actually filled.
            byte [] buffer = new byte [cipher.getMaxPlainTextLength (length)];
            int plainTextLength = cipher.decrypt (in, length, buffer, 0);
            System.out.println (new String (buffer, 0, plainTextLength, "UTF-8"));
        }

        cipher.close();
        socket.close();
    }
}
