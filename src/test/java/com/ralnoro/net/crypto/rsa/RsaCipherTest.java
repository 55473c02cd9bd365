/*
 * Tests RsaCrypto's ciphers end to end against RsaServer over a loopback socket. exchange runs the
 * key exchange with a server thread whose output can have one byte's lowest bit flipped, roundTrip
 * sends two messages and checks the echoed answers and returns the cipher's description, and
 * sizeRecord feeds a hand-built size record straight into keyExchange. The socket that exchange
 * opens is kept in fields so that disconnect can close it after each test.
 */
package com.ralnoro.net.crypto.rsa;

import com.ralnoro.net.crypto.CipherInterface;
import com.ralnoro.net.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import server.RsaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RsaCipherTest
{
    @Test
    public void aesWithMacAndSha512()
            throws Exception
    {
        // Per RsaServer's constructor notes, 0x1c01 turns on the MAC and offers SHA1, SHA256 and
        // SHA512; keyBits 0 grants whatever the client offers.
        assertEquals ("Asymmetric=RSA/PKCS1Padding/1024|Symmetric=AES256/CBC/PKCS5Padding|Digester=SHA512",
                      roundTrip ("AES", 0, 0x1c01));

        // the answer's first cipher text byte after its length and encrypted digest, past the 3 key records
        _socket.close();
        // 568 is the server's key exchange output here: a 28-byte SIZ record, a 156-byte PUB
        // record (28 plus a 128-byte modulus) and a 384-byte SEC record (8 header bytes, 32 IV
        // bytes, two 140-byte key entries and a 64-byte SHA-512 hash). After that come 4 length
        // bytes, then 80, the 64-byte digest padded to whole AES blocks, with no salt because all
        // offered bits were granted.
        CipherInterface cipher = exchange (new RsaCrypto ("AES"), new RsaServer ("AES", 0, 0x1c01), 568 + 4 + 80);
        // At 42 bytes it fills three AES blocks, so flipping a bit in the first cipher text block
        // garbles only the first two CBC plain text blocks and leaves the padded last block
        // intact.
        byte [] message = "a message, longer than two blocks, altered".getBytes ("UTF-8");
        _out.writeInt (cipher.getCipherTextLength (message.length));
        cipher.encrypt (message, 0, message.length, _out);
        try
        {
            int length = _in.readInt();
            cipher.decrypt (_in, length, new byte [length], 0);
            fail();
        }
        catch (CryptoException e)
        {
            assertEquals ("crypto.rsa.R07.ex.fmt: The message was altered in transit.", e.getMessage());
        }
    }

    @Test
    public void rc2Granted40BitsIsSaltedWithMac()
            throws Exception
    {
        // 40 of the 128 offered bits gives a 5-byte key and (128 - 40) / 8 = 11 salt bytes per
        // key, 22 per frame with the MAC from 0x1; 0x800 lets the server choose SHA-256.
        assertTrue (roundTrip ("RC2", 40, 0x801).endsWith ("Symmetric=RC2-40/CBC/PKCS5Padding|Digester=SHA256"));
    }

    @Test
    public void rc4Granted40BitsWithoutMac()
            throws Exception
    {
        // 0x400 offers only SHA1 and sets no MAC bit, so each frame carries one 11-byte salt and
        // the digest is SHA-1.
        assertTrue (roundTrip ("RC4", 40, 0x400).endsWith ("Symmetric=RC4|Digester=SHA1"));
    }

    @Test
    public void desFallsBackToHashAlgorithm()
            throws Exception
    {
        // 0x1 offers no digest, so the server uses SHA-1, matching RsaCrypto's hashAlgorithm
        // default.
        assertTrue (roundTrip ("DES", 0, 0x1).endsWith ("Symmetric=DES/CBC/PKCS5Padding|Digester=SHA1"));
    }

    @Test
    public void keyExchangeRefusesABadPartner()
            throws Exception
    {
        try
        {
            // Version byte 1 with the default 1024-bit RSA length, so only the version is at odds.
            new RsaCrypto ("AES").getCipher().keyExchange (sizeRecord (1, 1024), new ByteArrayOutputStream());
            fail();
        }
        catch (CryptoException e)
        {
            assertEquals ("crypto.rsa.R00.ex.fmt: Bad key size record version.", e.getMessage());
        }

        try
        {
            // 2048 differs from the client's rsaKeyLength of 1024.
            new RsaCrypto ("AES").getCipher().keyExchange (sizeRecord (0, 2048), new ByteArrayOutputStream());
            fail();
        }
        catch (CryptoException e)
        {
            assertEquals ("crypto.rsa.R01.ex.fmt: Bad key size exchange status.", e.getMessage());
        }

        try
        {
            // 256 bits granted where RC2 offered rc4KeyLength, 128
            new RsaCrypto ("RC2").getCipher().keyExchange (sizeRecord (0, 1024), new ByteArrayOutputStream());
            fail();
        }
        catch (CryptoException e)
        {
            assertEquals ("crypto.rsa.R01.ex.fmt: Bad key size exchange status.", e.getMessage());
        }

        // The sum: a 28-byte SIZ record, a 156-byte PUB record, then the SEC record of 8 header
        // bytes, 32 IV bytes, one 140-byte key entry with no MAC and a 20-byte SHA-1 hash; minus
        // one indexes that hash's final byte.
        try
        {
            // the last byte of the partner's session key record (AES, no MAC, SHA1): its phase 2 hash
            exchange (new RsaCrypto ("AES"), new RsaServer ("AES", 0, 0), 28 + (28 + 128) + (8 + 32 + 12 + 128 + 20) - 1);
            fail();
        }
        catch (CryptoException e)
        {
            assertEquals ("crypto.rsa.R06.ex.fmt: The session key message was altered in transit.", e.getMessage());
        }
    }

    @Test
    public void closeForgetsTheCipher()
            throws Exception
    {
        RsaCrypto crypto = new RsaCrypto ("AES");
        // -1 never matches the byte counter, so nothing is altered.
        CipherInterface cipher = exchange (crypto, new RsaServer ("AES", 0, 0), -1);
        assertTrue (crypto.ciphers.contains (cipher));

        cipher.close();
        assertFalse (crypto.ciphers.contains (cipher));
        try
        {
            cipher.encrypt (new byte [1], 0, 1, new ByteArrayOutputStream());
            fail();
        }
        catch (NullPointerException expected) { /* its session ciphers are gone */ }
    }

    @After
    public void disconnect()
            throws IOException
    {
        // JUnit makes a fresh instance per test, so _socket is null when a test never called
        // exchange; only the latest socket is closed here, which is why aesWithMacAndSha512 closes
        // its first one itself.
        if (_socket != null)
            _socket.close();
    }

    /** Two messages each way, in frames as the example sends them, the answers decrypted at offset 3. */
    private String roundTrip (String algName, int keyBits, int feature1)
            throws Exception
    {
        CipherInterface cipher = exchange (new RsaCrypto (algName), new RsaServer (algName, keyBits, feature1), -1);
        String [] messages = { "hello", "a second message, longer than one block" };

        for (int i = 0; i < messages.length; i++)
        {
            byte [] message = messages[i].getBytes ("UTF-8");
            int length = cipher.getCipherTextLength (message.length);
            _out.writeInt (length);
            // encrypt must write exactly the length already announced in the frame header.
            assertEquals (length, cipher.encrypt (message, 0, message.length, _out));

            length = _in.readInt();
            // The 3 extra leading bytes check that decrypt writes at its offset argument rather
            // than at 0.
            byte [] buffer = new byte [3 + cipher.getMaxPlainTextLength (length)];
            int plainTextLength = cipher.decrypt (_in, length, buffer, 3);
            assertEquals (messages[i], new String (buffer, 3, plainTextLength, "UTF-8"));
        }

        String description = cipher.toString();
        cipher.close();
        return description;
    }

    /** Runs keyExchange with the server stand-in on loopback; the server's byte number tamperAt is flipped. */
    private CipherInterface exchange (RsaCrypto crypto, final RsaServer server, final int tamperAt)
            throws Exception
    {
        // Port 0 picks any free port; backlog 1, bound to loopback only.
        final ServerSocket listener = new ServerSocket (0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run()
            {
                try
                {
                    Socket socket = listener.accept();
                    // Closed after one accept, so each exchange serves exactly one connection.
                    listener.close();
                    // FilterOutputStream passes array writes through write(int) one byte at a
                    // time, so _count numbers every byte the server sends, starting at 0.
                    OutputStream out = new FilterOutputStream (socket.getOutputStream()) {
                        private int _count;

                        public void write (int b)
                                throws IOException
                        {
                            super.write (_count++ == tamperAt ? b ^ 1 : b);
                        }
                    };
                    // Closing the socket when serve ends or throws gives the client end of stream
                    // instead of a hang.
                    try { server.serve (socket.getInputStream(), out); }
                    finally { socket.close(); }
                }
                catch (Exception e) { /* the client sees the connection close */ }
            }
        }.start();

        // The server thread may not be in accept yet; the connection waits in the backlog until it
        // is.
        _socket = new Socket (InetAddress.getLoopbackAddress(), listener.getLocalPort());
        _in = new DataInputStream (_socket.getInputStream());
        _out = new DataOutputStream (_socket.getOutputStream());

        CipherInterface cipher = crypto.getCipher();
        cipher.keyExchange (_in, _out);
        return cipher;
    }

    /**
     * Builds a 28-byte size record in RsaServer's layout: "SIZ", a version byte, a zero int, the
     * RSA key bits, 256 granted bits, zero, feature word 0x1c01 and zero.
     */
    private static ByteArrayInputStream sizeRecord (int version, int rsaKeyLength)
            throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream (bytes);
        record.writeBytes ("SIZ");
        record.write (version);
        record.writeInt (0);
        record.writeInt (rsaKeyLength);
        record.writeInt (256);
        record.writeInt (0);
        record.writeInt (0x1c01);
        record.writeInt (0);
        return new ByteArrayInputStream (bytes.toByteArray());
    }

    private Socket _socket;
    private DataInputStream _in;
    private DataOutputStream _out;
}
