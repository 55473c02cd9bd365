/* Stand-in for the partner server, another program that can't be had here: it answers RsaCipher's key
   exchange record by record, then answers each message with the same plain text, encrypted under its
   own session keys, on the JDK's javax.crypto.
   Run: java -cp target/classes server.RsaServer port algorithm [keyBits [feature1]] */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RsaServer
{
    /**
     * algName as RsaCrypto's; keyBits the symmetric key bits granted, 0 for what the client offers;
     * feature1: 0x1 MAC with a second key, 0x400, 0x800, 0x1000 SHA1, SHA256, SHA512 offered.
     */
    public RsaServer (String algName, int keyBits, int feature1)
    {
        _algName = algName;
        _keyBits = keyBits;
        _feature1 = feature1;
    }

    public static void main (String [] args)
            throws IOException
    {
        RsaServer server = new RsaServer (args[1],
                args.length > 2 ? Integer.parseInt (args[2]) : 0,
                args.length > 3 ? Integer.decode (args[3]) : 0x1c01);
        ServerSocket listener = new ServerSocket (Integer.parseInt (args[0]), 50, InetAddress.getLoopbackAddress());

        while (true)
        {
            Socket socket = listener.accept();
            try { server.serve (socket.getInputStream(), socket.getOutputStream()); }
            catch (Exception e) { System.err.println ("RsaServer: " + e); }
            finally { socket.close(); }
        }
    }

    /** Serves one connection: the key exchange, then each message until the client closes. */
    public synchronized void serve (InputStream iStream, OutputStream oStream)
            throws IOException, GeneralSecurityException
    {
        DataInputStream in = new DataInputStream (iStream);
        DataOutputStream out = new DataOutputStream (oStream);

        in.skipBytes (8);
        int rsaKeyLength = in.readInt();
        int offeredBits = in.readInt();
        in.skipBytes (4);
        int clientFeature1 = in.readInt();
        in.skipBytes (4);
        _grantedBits = _keyBits > 0 ? _keyBits : offeredBits;

        header (out, "SIZ", 0);
        out.writeInt (rsaKeyLength);
        out.writeInt (_grantedBits);
        out.writeInt (0);
        out.writeInt (_feature1);
        out.writeInt (0);
        out.flush();

        _digest = (clientFeature1 & 0x200) != 0 && (_feature1 & 0x1000) != 0 ? "SHA-512"
                : (clientFeature1 & 0x100) != 0 && (_feature1 & 0x800) != 0 ? "SHA-256" : "SHA-1";
        boolean mac = (_feature1 & 1) != 0;

        in.skipBytes (24);
        int exponent = in.readInt();
        byte [] clientModulus = new byte [rsaKeyLength/8];
        in.readFully (clientModulus);
        PublicKey clientKey = KeyFactory.getInstance ("RSA").generatePublic (new RSAPublicKeySpec
                (new BigInteger (1, clientModulus), BigInteger.valueOf (exponent)));

        KeyPairGenerator generator = KeyPairGenerator.getInstance ("RSA");
        generator.initialize (new RSAKeyGenParameterSpec (rsaKeyLength, BigInteger.valueOf (exponent)), _random);
        KeyPair keyPair = generator.generateKeyPair();
        byte [] modulus = ((RSAPublicKey) keyPair.getPublic()).getModulus().toByteArray();
        modulus = Arrays.copyOfRange (modulus, modulus.length - clientModulus.length, modulus.length);

        header (out, "PUB", 1);
        out.write (6);
        out.write (2);
        out.writeShort (0);
        out.writeInt (41984);
        out.writeBytes ("RSA1");
        out.writeInt (rsaKeyLength);
        out.writeInt (exponent);
        out.write (modulus);
        out.flush();

        boolean rc = _algName.startsWith ("RC");
        _javaAlg = _algName.equals ("TRIPLEDES") ? "DESede" : _algName.equals ("RC4") ? "ARCFOUR" : _algName;
        int blockSize = _algName.equals ("AES") ? 16 : _algName.equals ("RC4") ? 0 : 8;
        int effective = rc ? _grantedBits/8 : _algName.equals ("AES") ? 32 : _algName.equals ("DES") ? 8 : 24;
        int saltSize = (offeredBits - _grantedBits)/8;

        in.skipBytes (8);
        byte [] clientIVs = new byte [blockSize > 0 ? 2 * blockSize : 16];
        in.readFully (clientIVs);
        in.skipBytes (4);
        int secretKeyType = in.readInt();
        in.skipBytes (4);
        Cipher rsa = Cipher.getInstance ("RSA/ECB/PKCS1Padding");
        rsa.init (Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte [] clientKey1 = rsa.doFinal (read (in, clientModulus.length));
        byte [] clientKey2 = null;
        if (mac)
        {
            in.skipBytes (12);
            clientKey2 = rsa.doFinal (read (in, clientModulus.length));
        }

        byte [] ivs = random (clientIVs.length);
        byte [] key1 = random (effective);
        byte [] key2 = mac ? random (effective) : null;

        header (out, "SEC", 1);
        out.write (ivs);
        rsa.init (Cipher.ENCRYPT_MODE, clientKey, _random);
        for (byte [] key = key1; key != null; key = key == key1 ? key2 : null)
        {
            out.write (1);
            out.write (2);
            out.writeShort (0);
            out.writeInt (secretKeyType);
            out.writeInt (41984);
            out.write (rsa.doFinal (key));
        }
        out.write (hash (reverse (clientKey1), reverse (clientKey2), clientModulus,
                         reverse (key1), reverse (key2), modulus, "phase 2".getBytes ("US-ASCII")));
        out.flush();

        byte [] phase3 = hash (reverse (key1), reverse (key2), clientModulus, modulus,
                               "phase 3".getBytes ("US-ASCII"));
        if (!Arrays.equals (read (in, phase3.length), phase3))
            throw new IOException ("the client's phase 3 hash does not match");

        byte [] clientIV1 = Arrays.copyOfRange (clientIVs, 0, blockSize);
        byte [] clientIV2 = Arrays.copyOfRange (clientIVs, blockSize, 2 * blockSize);
        byte [] iv1 = Arrays.copyOfRange (ivs, 0, blockSize);
        byte [] iv2 = Arrays.copyOfRange (ivs, blockSize, 2 * blockSize);
        int encryptedDigestSize = blockSize == 0 ? phase3.length : (phase3.length/blockSize + 1) * blockSize;
        int saltsLength = mac ? 2 * saltSize : saltSize;

        while (true)
        {
            int length;
            try { length = in.readInt(); }
            catch (EOFException e) { return; }

            byte [] frame = read (in, length);
            int at = saltsLength;
            byte [] clientHash = null;
            if (mac)
            {
                clientHash = crypt (Cipher.DECRYPT_MODE, clientKey2, frame, saltSize, saltSize, clientIV2,
                                    frame, at, encryptedDigestSize);
                at += encryptedDigestSize;
            }
            byte [] plainText = crypt (Cipher.DECRYPT_MODE, clientKey1, frame, 0, saltSize, clientIV1,
                                       frame, at, length - at);
            if (mac && !Arrays.equals (clientHash, hash (reverse (clientKey1), plainText)))
                throw new IOException ("the message's digest does not match");

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte [] salts = random (saltsLength);
            answer.write (salts);
            if (mac)
            {
                byte [] digest = hash (reverse (key1), plainText);
                answer.write (crypt (Cipher.ENCRYPT_MODE, key2, salts, saltSize, saltSize, iv2,
                                     digest, 0, digest.length));
            }
            answer.write (crypt (Cipher.ENCRYPT_MODE, key1, salts, 0, saltSize, iv1,
                                 plainText, 0, plainText.length));
            out.writeInt (answer.size());
            answer.writeTo (out);
            out.flush();
        }
    }

    /** Runs the session cipher over input, under key joined to the salt that salts holds at saltOffset. */
    private byte [] crypt (int mode, byte [] key, byte [] salts, int saltOffset, int saltSize, byte [] iv,
                           byte [] input, int offset, int length)
            throws GeneralSecurityException
    {
        byte [] keyData = Arrays.copyOf (key, key.length + saltSize);
        System.arraycopy (salts, saltOffset, keyData, key.length, saltSize);

        SecretKeySpec secretKey = new SecretKeySpec (keyData, _javaAlg);
        Cipher cipher;
        if (_javaAlg.equals ("ARCFOUR"))
        {
            cipher = Cipher.getInstance (_javaAlg);
            cipher.init (mode, secretKey);
        }
        else
        {
            cipher = Cipher.getInstance (_javaAlg + "/CBC/PKCS5Padding");
            cipher.init (mode, secretKey, _javaAlg.equals ("RC2")
                         ? new RC2ParameterSpec (_grantedBits, iv) : new IvParameterSpec (iv));
        }
        return cipher.doFinal (input, offset, length);
    }

    private byte [] hash (byte [] ... parts)
            throws GeneralSecurityException
    {
        MessageDigest digest = MessageDigest.getInstance (_digest);
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i] != null)
                digest.update (parts[i]);
        }
        return digest.digest();
    }

    private static byte [] reverse (byte [] bytes)
    {
        if (bytes == null)
            return null;

        byte [] reversed = new byte [bytes.length];
        for (int i = 0; i < bytes.length; i++)
            reversed[i] = bytes[bytes.length - 1 - i];
        return reversed;
    }

    private static byte [] read (DataInputStream in, int length)
            throws IOException
    {
        byte [] bytes = new byte [length];
        in.readFully (bytes);
        return bytes;
    }

    private byte [] random (int length)
    {
        byte [] bytes = new byte [length];
        _random.nextBytes (bytes);
        return bytes;
    }

    private static void header (DataOutputStream out, String id, int version)
            throws IOException
    {
        out.writeBytes (id);
        out.write (version);
        out.writeInt (0);
    }

    private String _algName;
    private int _keyBits;
    private int _feature1;

    private int _grantedBits;
    private String _javaAlg;
    private String _digest;
    private SecureRandom _random = new SecureRandom();
}
