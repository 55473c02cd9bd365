/*
 * Runs one side of an RSA-based session setup on a stream pair, then encrypts and decrypts framed
 * messages with the negotiated symmetric cipher. keyExchange must run first: it trades a key-size
 * record, an RSA public-key record and a secret-key record with the peer, checks a hash over both
 * sides' keys, and leaves behind the keys, ciphers, digester and sizes that encrypt, decrypt and
 * the two length helpers read. Each message carries optional per-message salt, then an encrypted
 * digest when the peer enabled MAC, then the ciphertext. close zeroes that shared state and hands
 * the instance back to RsaCrypto, after which none of the other methods can be used.
 */
package com.ralnoro.net.crypto.rsa;

import com.rsa.jsafe.CryptoJ;
import com.rsa.jsafe.FIPS140Context;
import com.rsa.jsafe.JSAFE_AsymmetricCipher;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.ralnoro.net.crypto.CipherInterface;
import com.ralnoro.net.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One instance holds the state for one direction pair of one connection; encrypt and decrypt are
 * synchronized because they reuse the shared key buffers, hash buffer and cipher objects on every
 * call.
 */
public final class RsaCipher
        implements CipherInterface
{
    /**
     * Only records the parent and its algorithm name, which later selects the symmetric branch in
     * keyExchange; the three names start as "Unknown" so toString works before any exchange has
     * run.
     */
    protected RsaCipher (RsaCrypto parent)
            throws CryptoException
    {
        _parent = parent;
        _algName = parent.getName();

        _asymmetricCipherName = "Unknown";
        _symmetricCipherName = "Unknown";
        _digestName = "Unknown";
    }

    /**
     * Runs the whole handshake in a fixed order: send and read the size record, send and read the
     * public-key record, send the secret-key record, then read the peer's secret-key record
     * together with its hash, check that hash, and reply with a hash of our own. Each outgoing
     * record is built in byteOutput and written in one call; each reply is read with readFully at
     * a size computed from values already agreed, so a short stream ends in EOFException from
     * readFully.
     */
    public void keyExchange (InputStream iStream, OutputStream oStream)
            throws IOException, CryptoException
    {
        // Reused for all three outgoing records; reset is called between them.
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream (320);
        DataOutputStream dataOutput = new DataOutputStream (byteOutput);
        // 384 bytes covers the 28-byte size reply and, for example, the 284-byte public-key reply
        // at 2048 bits; larger replies get a fresh array below.
        byte [] inputBytes = new byte[384];
        DataInputStream sockInput = new DataInputStream (iStream);
        ByteArrayInputStream byteInput = null;
        DataInputStream dataInput = null;
        int tempInt;

        JSAFE_AsymmetricCipher pkcsCipher = null;
        JSAFE_KeyPair keyPair = null;
        JSAFE_PrivateKey privateKey = null;
        JSAFE_PublicKey publicKey = null;
        JSAFE_PublicKey partnerPublicKey = null;
        byte [][] publicKeyData = null;
        byte [][] partnerPublicKeyData = null;
        byte [] IV1 = null;
        byte [] IV2 = null;
        byte [] partnerIV1 = null;
        byte [] partnerIV2 = null;
        byte [] key2DataReversed = null;
        byte [] partnerKey2DataReversed = null;

        // Each catch stores its exception here instead of rethrowing, so the finally block can
        // zero the temporary key material before the single rethrow at the end.
        CryptoException cryptoException = null;
        IOException ioException = null;
        RuntimeException runtimeException = null;
        Error error = null;

        FIPS140Context fips = null;
        // When the library offers no FIPS context, through either exception, fips stays null and
        // every later getInstance call takes the overload without a context.
        try { fips = CryptoJ.getFIPS140Context(); }
        catch (JSAFE_InvalidUseException iue) { /* no FIPS context; continue without it */ }
        catch (NoSuchMethodError nsme) { /* no FIPS context; continue without it */ }

        int clientFeature1 = 0;
        if (fips != null)
        {
            // 904 has the 0x200, 0x100 and 0x80 bits set, so the digest tests below can only
            // choose SHA512, SHA256 or SHA1 when a FIPS context exists; without one clientFeature1
            // is 0 and the parent's hashAlgorithm is used.
            clientFeature1 = 904;

            if (_parent.rsaKeyLength >= 1024)
                clientFeature1 |= 0x2000;
        }


        // The largest symmetric length we offer; it also sets the salt size later, since salt
        // bytes fill the gap between this and the length the peer accepts.
        int maxKeyLength = _algName.equals ("AES") ? 256 : _parent.rc4KeyLength;

        // Size record: three-byte id, version byte, zero status int, then five ints, 28 bytes in
        // all.
        dataOutput.write (_sizeRecordId);
        dataOutput.write (_sizeRecordVersion);
        dataOutput.writeInt (0);
        dataOutput.writeInt (_parent.rsaKeyLength);
        dataOutput.writeInt (maxKeyLength);
        dataOutput.writeInt (_certificateSize);
        dataOutput.writeInt (clientFeature1);
        dataOutput.writeInt (_feature2);

        byteOutput.writeTo (oStream);
        oStream.flush();

        // The reply has the same 28-byte layout, so the first int holds the three id bytes with
        // the version in its low byte.
        sockInput.readFully (inputBytes, 0, 28);
        byteInput = new ByteArrayInputStream (inputBytes);
        dataInput = new DataInputStream (byteInput);

        tempInt = dataInput.readInt();
        if ((tempInt & 0xff) != _sizeRecordVersion)
        {
            String messageIndex = "crypto.rsa.R00.ex.fmt";
            Object [] messageArgv = { messageIndex };
            String message = RsaLocalizedError.getLocalizedError
                        ("{0}: Bad key size record version.", messageArgv);
            throw new CryptoException (message);
        }

        tempInt = dataInput.readInt();
        if (tempInt != 0)
        {
            String messageIndex = "crypto.rsa.R01.ex.fmt";
            Object [] messageArgv = { messageIndex };
            String message = RsaLocalizedError.getLocalizedError
                    ("{0}: Bad key size exchange status.", messageArgv);
            throw new CryptoException (message);
        }

        // The peer may lower the offered lengths but not raise them: the RSA length must lie in
        // (0, ours] and the symmetric length may not exceed maxKeyLength.
        _rsaKeyLength = dataInput.readInt();
        _rc4KeyLength = dataInput.readInt();
        if (_rsaKeyLength <= 0 || _rsaKeyLength > _parent.rsaKeyLength || _rc4KeyLength > maxKeyLength)
        {
            String messageIndex = "crypto.rsa.R01.ex.fmt";
            Object [] messageArgv = { messageIndex };
            String message = RsaLocalizedError.getLocalizedError
                    ("{0}: Bad key size exchange status.", messageArgv);
            throw new CryptoException (message);
        }
        // From here on _feature1 holds the peer's feature bits, and _feature2 is overwritten with
        // the peer's value.
        _certificateSize = dataInput.readInt();
        _feature1 = dataInput.readInt();
        _feature2 = dataInput.readInt();

        int keyDataSize = 0;
        int secretKeyType = 0;

        String keyAlg = null;
        int [] keyGenParms = null;
        String transform = null;
        String slash = "/";

        // keyDataSize is how many key bytes are generated, _effectiveKeyDataSize how many of them
        // are sent under RSA; any name not matched here falls through to the AES branch.
        if (_algName.equals ("DES"))
        {
            keyAlg = "DES";
            keyDataSize = 8;
            _effectiveKeyDataSize = keyDataSize;
            secretKeyType = 26113;
            transform = keyAlg + slash + _parent.feedbackMode + slash + _parent.skcsPadding;
            _blockSize = 8;
        }
        else if (_algName.equals ("TRIPLEDES"))
        {
            keyAlg = "3DES_EDE";
            keyDataSize = 24;
            _effectiveKeyDataSize = keyDataSize;
            secretKeyType = 26115;
            transform = keyAlg + slash + _parent.feedbackMode + slash + _parent.skcsPadding;
            _blockSize = 8;
        }
        else if (_algName.equals ("RC2"))
        {
            keyAlg = "RC2";
            // rc4KeyDataLen is in bits, so 128 gives 16 generated bytes; with a negotiated length
            // of 40 bits only the first 5 are exchanged and the other 11 become salt space.
            keyDataSize = _parent.rc4KeyDataLen/8;
            _effectiveKeyDataSize = _rc4KeyLength/8;
            secretKeyType = 26114;
            keyGenParms = new int [1];
            keyGenParms[0] = _parent.rc4KeyDataLen;
            // The negotiated bit length is part of the transform name, so a 40-bit result gives a
            // name starting "RC2-40/".
            transform = keyAlg + '-' + _rc4KeyLength + slash + _parent.feedbackMode + slash + _parent.skcsPadding;
            _blockSize = 8;
        }
        else if (_algName.equals ("RC4"))
        {
            keyAlg = "RC4";
            keyDataSize = _parent.rc4KeyDataLen/8;
            _effectiveKeyDataSize = _rc4KeyLength/8;
            secretKeyType = 26625;
            keyGenParms = new int [1];
            keyGenParms[0] = _parent.rc4KeyDataLen;
            // RC4 is used without feedback mode or padding and never sets _blockSize, so it stays
            // 0 for this instance.
            transform = keyAlg;
        }
        else
        {
            keyAlg = "AES";
            keyDataSize = 32;
            _effectiveKeyDataSize = keyDataSize;
            secretKeyType = 26128;
            keyGenParms = new int [1];
            keyGenParms[0] = 256;
            transform = keyAlg + "256" + slash + _parent.feedbackMode + slash + _parent.skcsPadding;
            _blockSize = 16;
        }

        _symmetricCipherName = transform;

        try
        {
            boolean noFIPS = false;
            // Picks the strongest digest that both our bits and the peer's bits allow; if none
            // match, the parent's default is used and noFIPS is set, which rules out the second
            // FIPS condition below.
            if ((clientFeature1 & 0x200) != 0 &&
                (_feature1 & 0x1000) != 0 )
            {
               _digestName = "SHA512";
            }
            else if ((clientFeature1 & 0x100) != 0 &&
                     (_feature1 & 0x800) != 0)
            {
               _digestName = "SHA256";
            }
            else if ((clientFeature1 & 0x80) != 0 &&
                     (_feature1 & 0x400) != 0)
            {
               _digestName = "SHA1";
            }
            else
            {
               _digestName = _parent.hashAlgorithm;
               noFIPS = true;
            }


            // The mode passed to setMode depends on the peer's 0x40 bit alone, or on its 0x20 bit
            // combined with at least 2048 RSA bits, AES and a digest picked from the feature bits.
            if (fips != null)
            {
               if ( (_feature1 & 0x40) != 0 ||
                    ((_feature1 & 0x20) != 0 && _rsaKeyLength >= 2048  &&
                     _algName.equals("AES") && !noFIPS ) )
               {
                  fips = fips.setMode(0);
               }
               else
               {
                  fips = fips.setMode(1);
               }
            }
              
            // The digester serves the handshake hashes here and the per-message digests in encrypt
            // and decrypt.
            _digester = JSAFE_MessageDigest_getInstance
                    (_digestName, _parent.cryptoDevice, fips);

            // _hashBuffer is sized to one digest and is reused by the handshake checks, encrypt
            // and decrypt.
            _digestSize = _digester.getDigestSize();
            _hashBuffer = new byte [_digestSize];

            _encodeCipher1 = JSAFE_SymmetricCipher_getInstance
                    (transform, _parent.cryptoDevice, fips);
            _decodeCipher1 = JSAFE_SymmetricCipher_getInstance
                    (transform, _parent.cryptoDevice, fips);

            // Bit 1 of the peer's features turns on MAC, which adds a second key per side and a
            // second cipher pair used only for encrypting digests.
            if ((_feature1 & 1) != 0)
            {
                _mac = true;

                _encodeCipher2 = JSAFE_SymmetricCipher_getInstance
                        (transform, _parent.cryptoDevice, fips);
                _decodeCipher2 = JSAFE_SymmetricCipher_getInstance
                        (transform, _parent.cryptoDevice, fips);
            }

            // The local key pair has the negotiated RSA length, which may be shorter than the
            // length we offered.
            keyPair = _parent.getKeyPair (_rsaKeyLength, fips);

            publicKey = keyPair.getPublicKey();
            privateKey = keyPair.getPrivateKey();
            publicKeyData = publicKey.getKeyData();

            // Public-key record: id, version, zero status, an 8-byte blob header, the four magic
            // bytes, the key length, the parent's exponent and then the modulus.
            byteOutput.reset();
            dataOutput.write (_publicKeyRecordId);
            dataOutput.write (_publicKeyRecordVersion);
            dataOutput.writeInt (0);
            dataOutput.write (_publicKeyBlob);
            dataOutput.write (_blobVersion);
            dataOutput.writeShort (0);
            dataOutput.writeInt (41984);
            dataOutput.write (_rsaMagic);
            dataOutput.writeInt (_rsaKeyLength);
            dataOutput.writeInt (_parent.pkcsExponent);
            // Element 0 of the key data is written out as the modulus; element 1 is reused below
            // as the peer key's exponent.
            dataOutput.write (publicKeyData[0]);

            byteOutput.writeTo (oStream);
            oStream.flush();

            // Header 8, blob header 4, four more ints 16, plus the modulus: 2048 bits gives 28 +
            // 256 = 284 bytes.
            tempInt = 8 + 4 + 4 * 4 + _rsaKeyLength/8;
            if (tempInt > inputBytes.length)
                inputBytes = new byte [tempInt];

            sockInput.readFully (inputBytes, 0, tempInt);
            byteInput = new ByteArrayInputStream (inputBytes);
            dataInput = new DataInputStream (byteInput);

            tempInt = dataInput.readInt();
            if ((tempInt & 0xff) != _publicKeyRecordVersion)
            {
                String messageIndex = "crypto.rsa.R02.ex.fmt";
                Object [] messageArgv = { messageIndex };
                String message = RsaLocalizedError.getLocalizedError
                        ("{0}: Bad public key record version.", messageArgv);
                throw new CryptoException (message);
            }

            tempInt = dataInput.readInt();
            if (tempInt != 0)
            {
                String messageIndex = "crypto.rsa.R03.ex.fmt";
                Object [] messageArgv = { messageIndex };
                String message = RsaLocalizedError.getLocalizedError
                        ("{0}: Bad public key exchange status.", messageArgv);
                throw new CryptoException (message);
            }

            // Skips the blob header, magic, length and exponent fields (20 bytes) so that the next
            // read starts at the peer's modulus.
            dataInput.skipBytes (1 + 1 + 2 + 4 + 4 + 4 + 4);

            partnerPublicKeyData = new byte [2][];
            partnerPublicKeyData[0] = new byte [_rsaKeyLength/8];
            dataInput.readFully (partnerPublicKeyData[0]);
            // The peer's exponent field is not read; its public key is built from its modulus and
            // our own second key component.
            partnerPublicKeyData[1] = publicKeyData[1];

            partnerPublicKey = JSAFE_PublicKey_getInstance
                    ("RSA", _parent.cryptoDevice, fips);
            partnerPublicKey.setKeyData (partnerPublicKeyData);

            _asymmetricCipherName = "RSA/" + _parent.pkcsPadding;

            pkcsCipher = JSAFE_AsymmetricCipher_getInstance
                    (_asymmetricCipherName, _parent.cryptoDevice, fips);

            // Block ciphers get a fresh random IV for each outgoing direction and an empty array
            // for the peer's; the second pair is only made under MAC, and RC4 takes no IV.
            if (!_algName.equals ("RC4"))
            {
                IV1 = new byte [_blockSize];
                _parent.generateRandomBytes (IV1, 0, _blockSize);
                partnerIV1 = new byte [_blockSize];

                if (_mac)
                {
                    IV2 = new byte [_blockSize];
                    _parent.generateRandomBytes (IV2, 0, _blockSize);
                    partnerIV2 = new byte [_blockSize];
                }
            }

            // The secret key is drawn from the parent's generator with keyGenParms, which stays
            // null for DES and TRIPLEDES.
            _key1 = JSAFE_SecretKey_getInstance(keyAlg, _parent.cryptoDevice, fips);
            _key1.generateInit (keyGenParms, _parent.getPseudoRandomNumberGenerator());
            _key1.generate();

            _key1Data = _key1.getSecretKeyData();
            // Only the exchanged bytes are reversed; this copy feeds the handshake hash and every
            // outgoing message digest, so it does not change when salt is written into _key1Data
            // later.
            _key1DataReversed = reverseBytes (_key1Data, 0, _effectiveKeyDataSize);
            // Sized for the full key, not just the exchanged part, so decrypt can write the peer's
            // salt into the bytes that follow.
            _partnerKey1Data = new byte [keyDataSize];

            if (_mac)
            {
                _key2 = JSAFE_SecretKey_getInstance(keyAlg, _parent.cryptoDevice, fips);
                _key2.generateInit (keyGenParms, _parent.getPseudoRandomNumberGenerator());
                _key2.generate();

                _key2Data = _key2.getSecretKeyData();
                key2DataReversed = reverseBytes (_key2Data, 0, _effectiveKeyDataSize);
                _partnerKey2Data = new byte [keyDataSize];
            }

            // Secret-key record: header, an IV area of two block sizes (the second slot
            // zero-filled without MAC, 16 zero bytes for RC4), then per key a 12-byte blob header
            // and the RSA ciphertext.
            byteOutput.reset();
            dataOutput.write (_secretKeyRecordId);
            dataOutput.write (_secretKeyRecordVersion);
            dataOutput.writeInt (0);

            if (!_algName.equals ("RC4"))
            {
                dataOutput.write (IV1);

                if (_mac)
                    dataOutput.write (IV2);
                else
                    writeNulls (dataOutput, _blockSize);
            }
            else
                writeNulls (dataOutput, 16);

            dataOutput.write (_simpleBlob);
            dataOutput.write (_blobVersion);
            dataOutput.writeShort (0);
            dataOutput.writeInt (secretKeyType);
            dataOutput.writeInt (41984);

            // Session keys are encrypted with the peer's public key, so only the peer's private
            // key can recover them.
            pkcsCipher.encryptInit (partnerPublicKey,
                    _parent.getPseudoRandomNumberGenerator());

            // Only the first _effectiveKeyDataSize bytes go under RSA; the rest of the key array
            // is filled with fresh salt for each message.
            dataOutput.write (pkcsCipher.encryptUpdate (_key1Data, 0, _effectiveKeyDataSize));
            dataOutput.write (pkcsCipher.encryptFinal());

            if (_mac)
            {
                dataOutput.write (_simpleBlob);
                dataOutput.write (_blobVersion);
                dataOutput.writeShort (0);
                dataOutput.writeInt (secretKeyType);
                dataOutput.writeInt (41984);

                // Reinitialises with the same peer key so the second session key becomes its own
                // RSA block.
                pkcsCipher.encryptReInit();

                dataOutput.write (pkcsCipher.encryptUpdate (_key2Data, 0, _effectiveKeyDataSize));
                dataOutput.write (pkcsCipher.encryptFinal());
            }

            byteOutput.writeTo (oStream);
            oStream.flush();

            // Expected reply: header 8, IV area, first blob header 12, one RSA block, plus the
            // peer's hash, which comes right after the record; AES at 2048 bits with SHA256 and no
            // MAC gives 8 + 32 + 12 + 32 + 256 = 340.
            tempInt = 8 + 2 * _blockSize + 4 + 8 + _digestSize + _rsaKeyLength/8;
            // RC4 has _blockSize 0, so these 16 bytes stand in for its zero-filled IV area.
            if (_algName.equals ("RC4"))
                tempInt += 16;

            // A second key adds another 12-byte blob header and another RSA block.
            if (_mac)
                tempInt += 12 + _rsaKeyLength/8;

            if (tempInt > inputBytes.length)
                inputBytes = new byte [tempInt];

            sockInput.readFully (inputBytes, 0, tempInt);
            byteInput = new ByteArrayInputStream (inputBytes);
            dataInput = new DataInputStream (byteInput);

            tempInt = dataInput.readInt();
            if ((tempInt & 0xff) != _secretKeyRecordVersion)
            {
                String messageIndex = "crypto.rsa.R04.ex.fmt";
                Object [] messageArgv = { messageIndex };
                String message = RsaLocalizedError.getLocalizedError
                        ("{0}: Bad session key record version.", messageArgv);
                throw new CryptoException (message);
            }

            tempInt = dataInput.readInt();
            if (tempInt != 0)
            {
                String messageIndex = "crypto.rsa.R05.ex.fmt";
                Object [] messageArgv = { messageIndex };
                String message = RsaLocalizedError.getLocalizedError
                        ("{0}: Bad session key exchange status.", messageArgv);
                throw new CryptoException (message);
            }

            // Reads the peer's IVs, or skips the zero area, in the same layout that we write
            // above.
            if (!_algName.equals ("RC4"))
            {
                dataInput.readFully (partnerIV1);

                if (_mac)
                    dataInput.readFully (partnerIV2);
                else
                    dataInput.skipBytes (_blockSize);
            }
            else
                dataInput.skipBytes (16);

            // Skips the 12-byte blob header in front of the RSA block.
            dataInput.skipBytes (1 + 1 + 2 + 4 + 4);

            // Each RSA block is exactly one modulus long, rsaKeyLength/8 bytes.
            byte [] encryptedPartnerKeyData = new byte [_rsaKeyLength/8];
            dataInput.readFully (encryptedPartnerKeyData);
            pkcsCipher.decryptInit (privateKey);

            // The recovered key fills _partnerKey1Data from index 0; any bytes after it stay zero
            // until decrypt writes salt there.
            int outOffset = pkcsCipher.decryptUpdate (
                    encryptedPartnerKeyData, 0, encryptedPartnerKeyData.length,
                    _partnerKey1Data, 0);

            pkcsCipher.decryptFinal (_partnerKey1Data, outOffset);

            // This reversed copy feeds both handshake hashes and the digest check in every decrypt
            // call.
            _partnerKey1DataReversed = reverseBytes
                    (_partnerKey1Data, 0, _effectiveKeyDataSize);

            if (_mac)
            {
                dataInput.skipBytes (1 + 1 + 2 + 4 + 4);
                dataInput.readFully (encryptedPartnerKeyData);
                pkcsCipher.decryptReInit();

                outOffset = pkcsCipher.decryptUpdate (
                        encryptedPartnerKeyData, 0, encryptedPartnerKeyData.length,
                        _partnerKey2Data, 0);

                pkcsCipher.decryptFinal (_partnerKey2Data, outOffset);
                partnerKey2DataReversed = reverseBytes
                        (_partnerKey2Data, 0, _effectiveKeyDataSize);
            }

            // The peer's hash was read in the same fixed-size block as its secret-key record.
            byte [] hash = new byte [_digestSize];
            dataInput.readFully (hash);

            // Hash over our reversed keys, our modulus, the peer's reversed keys, the peer's
            // modulus and a label; it must equal the hash the peer sent, so both sides need to
            // feed the same inputs in the same order.
            _digester.digestInit();
            _digester.digestUpdate (_key1DataReversed, 0, _key1DataReversed.length);

            if (_mac)
                _digester.digestUpdate (key2DataReversed, 0, key2DataReversed.length);

            _digester.digestUpdate (publicKeyData[0], 0, publicKeyData[0].length);
            _digester.digestUpdate (_partnerKey1DataReversed, 0, _partnerKey1DataReversed.length);

            if (_mac)
                _digester.digestUpdate (partnerKey2DataReversed, 0, partnerKey2DataReversed.length);

            _digester.digestUpdate (partnerPublicKeyData[0], 0, partnerPublicKeyData[0].length);

            // Fixed label bytes that end the first hash; the label at 519 differs only in its last
            // byte.
            byte [] phase2 = { 0x70, 0x68, 0x61, 0x73, 0x65, 0x20, 0x32 };
            _digester.digestUpdate (phase2, 0, phase2.length);
            _digester.digestFinal (_hashBuffer, 0);

            // A mismatch stops the exchange before any cipher is keyed with the peer's keys.
            if (!compareBytes (_hashBuffer, hash))
            {
                String messageIndex = "crypto.rsa.R06.ex.fmt";
                Object [] messageArgv = { messageIndex };
                String message = RsaLocalizedError.getLocalizedError
                        ("{0}: The session key message was altered in transit.", messageArgv);
                throw new CryptoException (message);
            }

            // The reply hash covers the peer's keys first, then our modulus and the peer's
            // modulus, so its inputs are ordered differently from the hash just checked.
            _digester.digestInit();
            _digester.digestUpdate (_partnerKey1DataReversed, 0, _partnerKey1DataReversed.length);

            if (_mac)
                _digester.digestUpdate (partnerKey2DataReversed, 0, partnerKey2DataReversed.length);

            _digester.digestUpdate (publicKeyData[0], 0, publicKeyData[0].length);
            _digester.digestUpdate (partnerPublicKeyData[0], 0, partnerPublicKeyData[0].length);

            byte [] phase3 = { 0x70, 0x68, 0x61, 0x73, 0x65, 0x20, 0x33 };
            _digester.digestUpdate (phase3, 0, phase3.length);
            _digester.digestFinal (_hashBuffer, 0);
            // The reply hash goes out unframed, straight to the stream after the records.
            oStream.write (_hashBuffer);
            oStream.flush();

            // Empty key objects; they get their data either just below or in each decrypt call,
            // depending on whether salt is used.
            _partnerKey1 = JSAFE_SecretKey_getInstance(keyAlg, _parent.cryptoDevice, fips);

            if (_mac)
                _partnerKey2 = JSAFE_SecretKey_getInstance(keyAlg, _parent.cryptoDevice, fips);

            if (!_algName.equals ("RC4"))
            {
                _encodeCipher1.setIV (IV1, 0, IV1.length);
                _decodeCipher1.setIV (partnerIV1, 0, partnerIV1.length);

                if (_mac)
                {
                    _encodeCipher2.setIV (IV2, 0, IV2.length);
                    _decodeCipher2.setIV (partnerIV2, 0, partnerIV2.length);
                }
            }

            // The encrypted digest field size comes from the first cipher; since both directions
            // use the same transform, decrypt reads a field of the same size.
            if (_mac)
                _encryptedDigestSize = _encodeCipher1.getOutputBufferSize (_digestSize);

            // Example: parent length 128 and peer reply 40 give (128 - 40)/8 = 11 salt bytes per
            // key per message; for AES with a 256-bit reply it is 0.
            _saltSize = (maxKeyLength - _rc4KeyLength)/8;

            // For DES, TRIPLEDES or no salt, the ciphers are keyed once here and encrypt and
            // decrypt only reinitialise them; RC2 and RC4 with salt are keyed again in each call
            // instead.
            if (_algName.equals ("DES") || _algName.equals ("TRIPLEDES") || _saltSize == 0)
            {
                _encodeCipher1.encryptInit (_key1);
                _partnerKey1.setSecretKeyData (_partnerKey1Data, 0, _partnerKey1Data.length);
                _decodeCipher1.decryptInit (_partnerKey1);

                if (_mac)
                {
                    _encodeCipher2.encryptInit (_key2);
                    _partnerKey2.setSecretKeyData (_partnerKey2Data, 0, _partnerKey2Data.length);
                    _decodeCipher2.decryptInit (_partnerKey2);
                }
            }
        }
        catch (JSAFE_Exception jsafeException) { cryptoException = new CryptoException (jsafeException); }
        catch (IOException ioe)           { ioException = ioe; }
        catch (CryptoException ce)        { cryptoException = ce; }
        catch (RuntimeException re)       { runtimeException = re; }
        catch (Error err)                 { error = err; }
        finally
        {
            // Clears only temporaries of the exchange; the session keys, their reversed copies and
            // the ciphers in fields are kept for encrypt and decrypt and are cleared in close.
            if (pkcsCipher != null)
                pkcsCipher.clearSensitiveData();

            if (privateKey != null)
                privateKey.clearSensitiveData();

            if (publicKey != null)
                publicKey.clearSensitiveData();

            if (partnerPublicKey != null)
                partnerPublicKey.clearSensitiveData();

            if (publicKeyData != null)
            {
                for (int i = 0; i < publicKeyData.length; i++) {
                    if (publicKeyData[i] != null) {
                        for (int j = 0; j < publicKeyData[i].length; j++)
                            publicKeyData[i][j] = 0;
                    }
                }
            }

            if (partnerPublicKeyData != null)
            {
                for (int i = 0; i < partnerPublicKeyData.length; i++) {
                    if (partnerPublicKeyData[i] != null) {
                        for (int j = 0; j < partnerPublicKeyData[i].length; j++)
                            partnerPublicKeyData[i][j] = 0;
                    }
                }
            }

            if (IV1 != null) {
                for (int i = 0; i < IV1.length; i++)
                    IV1[i] = 0;
            }

            if (IV2 != null) {
                for (int i = 0; i < IV2.length; i++)
                    IV2[i] = 0;
            }

            if (partnerIV1 != null) {
                for (int i = 0; i < partnerIV1.length; i++)
                    partnerIV1[i] = 0;
            }

            if (partnerIV2 != null) {
                for (int i = 0; i < partnerIV2.length; i++)
                    partnerIV2[i] = 0;
            }

            if (key2DataReversed != null) {
                for (int i = 0; i < key2DataReversed.length; i++)
                    key2DataReversed[i] = 0;
            }

            if (partnerKey2DataReversed != null) {
                for (int i = 0; i < partnerKey2DataReversed.length; i++)
                    partnerKey2DataReversed[i] = 0;
            }
        }

        // Rethrown after cleanup, wrapped library failures and CryptoExceptions first, so callers
        // see the same exception types the try block produced.
        if (cryptoException != null)
            throw cryptoException;

        if (ioException != null)
            throw ioException;

        if (runtimeException != null)
            throw runtimeException;

        if (error != null)
            throw error;
    }

    /**
     * Computes the framed size: salt, then the payload padded up to the next block boundary that
     * is strictly larger, then under MAC the encrypted digest and a second salt. With a 16-byte
     * block, 16 plaintext bytes give (16 + 16) & ~15 = 32 and 15 give 31 & ~15 = 16; the mask only
     * rounds correctly for block sizes that are powers of two.
     */
    public int getCipherTextLength (int plainTextLength)
    {
        int cipherTextLen;

        cipherTextLen = _saltSize;
        if (!_algName.equals ("RC4"))
            cipherTextLen += (plainTextLength + _blockSize) & ~(_blockSize-1);
        else
            cipherTextLen += plainTextLength;

        if (_mac)
            cipherTextLen += _encryptedDigestSize + _saltSize;

        return cipherTextLen;
    }

    /**
     * Subtracts only the salt and digest fields; padding is still counted, so the result is an
     * upper bound, and it is clamped to 0 for inputs shorter than the fixed fields.
     */
    public int getMaxPlainTextLength (int cipherTextLength)
    {
        int plainTextLen;

        plainTextLen = cipherTextLength - _saltSize;
        if (_mac)
            plainTextLen -= _encryptedDigestSize + _saltSize;

        return Math.max (plainTextLen, 0);
    }

    /**
     * Writes salt1, then salt2 under MAC, then the encrypted digest, then the ciphertext, in that
     * order; decrypt reads the fields back in the same order. Returns the total bytes written,
     * which matches getCipherTextLength when the cipher's padding matches the rounding there.
     */
    public synchronized int encrypt (byte [] plainText, int offset, int length, OutputStream oStream)
            throws IOException, CryptoException
    {
        int cryptLen = 0;
        int partOut1 = 0;
        int partOut2 = 0;
        int partOut3 = 0;

        try
        {
            // Fresh salt goes into the key array just past the exchanged bytes and is also sent in
            // clear, so each message uses a key made of the exchanged part plus its own salt.
            if (_saltSize > 0)
            {
                _parent.generateRandomBytes (_key1Data, _effectiveKeyDataSize, _saltSize);
                oStream.write (_key1Data, _effectiveKeyDataSize, _saltSize);
                partOut3 += _saltSize;

                if (_mac)
                {
                    _parent.generateRandomBytes (_key2Data, _effectiveKeyDataSize, _saltSize);
                    oStream.write (_key2Data, _effectiveKeyDataSize, _saltSize);
                    partOut3 += _saltSize;
                }
            }

            if (_mac)
            {
                // The digest covers our reversed exchanged key bytes and the plaintext, not the
                // salt; decrypt computes the same value with its copy of our key.
                _digester.digestInit();
                _digester.digestUpdate (_key1DataReversed, 0, _key1DataReversed.length);
                _digester.digestUpdate (plainText, offset, length);
                _digester.digestFinal (_hashBuffer, 0);

                // Salted RC2 and all RC4 are keyed again on every message because their key bytes
                // change or, for RC4, the stream must restart; the other ciphers only reset to
                // their stored key and IV.
                if ((_algName.equals ("RC2") && _saltSize > 0) || _algName.equals ("RC4"))
                {
                    _key2.setSecretKeyData (_key2Data, 0, _key2Data.length);
                    _encodeCipher2.encryptInit (_key2);
                }
                else
                    _encodeCipher2.encryptReInit();

                byte [] encryptedDigestBuffer = new byte [_encryptedDigestSize];
                partOut2 = _encodeCipher2.encryptUpdate (_hashBuffer, 0, _hashBuffer.length, encryptedDigestBuffer, 0);
                partOut2 += _encodeCipher2.encryptFinal (encryptedDigestBuffer, partOut2);
                oStream.write (encryptedDigestBuffer, 0, partOut2);
            }

            if ((_algName.equals ("RC2") && _saltSize > 0) || _algName.equals ("RC4"))
            {
                _key1.setSecretKeyData (_key1Data, 0, _key1Data.length);
                _encodeCipher1.encryptInit (_key1);
            }
            else
                _encodeCipher1.encryptReInit();

            // The output buffer is sized by the cipher for this plaintext length, so the padding
            // needs no separate computation here.
            cryptLen = _encodeCipher1.getOutputBufferSize (length);
            byte [] encryptedMessageBuffer = new byte [cryptLen];
            partOut1 = _encodeCipher1.encryptUpdate (plainText, offset, length, encryptedMessageBuffer, 0);
            partOut1 += _encodeCipher1.encryptFinal (encryptedMessageBuffer, partOut1);
            oStream.write (encryptedMessageBuffer, 0, partOut1);
            oStream.flush();
        }
        catch (JSAFE_Exception e)
        {
            throw new CryptoException (e);
        }

        return partOut1 + partOut2 + partOut3;
    }

    /**
     * Reads exactly cipherTextLength bytes, looping over short reads and throwing EOFException if
     * the stream ends first, then writes the plaintext into buffer at offset; buffer must have
     * room for it. Returns the plaintext length.
     */
    public synchronized int decrypt (InputStream iStream, int cipherTextLength, byte [] buffer, int offset)
            throws IOException, CryptoException
    {
        byte [] cipherTextBuffer = new byte [cipherTextLength];
        int sum = 0;

        do {
            int partial = iStream.read (cipherTextBuffer, sum, cipherTextLength-sum);
            if (partial < 0)
                throw new EOFException();
            sum += partial;
        } while (sum < cipherTextLength);

        int plainTextLen = 0;
        int bytesRead = 0;

        try
        {
            // Copies the peer's clear salt into the partner key arrays right after the exchanged
            // bytes, the reverse of what encrypt does on the sending side.
            if (_saltSize > 0)
            {
                for (int i = 0; i < _saltSize; i++)
                    _partnerKey1Data[_effectiveKeyDataSize + i] = cipherTextBuffer[bytesRead + i];

                bytesRead += _saltSize;

                if (_mac)
                {
                    for (int i = 0; i < _saltSize; i++)
                        _partnerKey2Data[_effectiveKeyDataSize + i] = cipherTextBuffer[bytesRead + i];

                    bytesRead += _saltSize;
                }
            }

            if (_mac)
            {
                if ((_algName.equals ("RC2") && _saltSize > 0) || _algName.equals ("RC4"))
                {
                    _partnerKey2.setSecretKeyData (_partnerKey2Data, 0, _partnerKey2Data.length);
                    _decodeCipher2.decryptInit (_partnerKey2);
                }
                else
                    _decodeCipher2.decryptReInit();

                // Decrypts the digest field into _hashBuffer; the field is exactly
                // _encryptedDigestSize bytes, the same size the sender's cipher produced.
                int hashIndex =
                _decodeCipher2.decryptUpdate (cipherTextBuffer, bytesRead, _encryptedDigestSize, _hashBuffer, 0);
                _decodeCipher2.decryptFinal (_hashBuffer, hashIndex);
                bytesRead += _encryptedDigestSize;
            }

            if ((_algName.equals ("RC2") && _saltSize > 0) || _algName.equals ("RC4"))
            {
                _partnerKey1.setSecretKeyData (_partnerKey1Data, 0, _partnerKey1Data.length);
                _decodeCipher1.decryptInit (_partnerKey1);
            }
            else
                _decodeCipher1.decryptReInit();

            // Everything after the salt and digest fields is ciphertext, so the plaintext length
            // comes from the cipher's output, not from the framing.
            plainTextLen = _decodeCipher1.decryptUpdate (cipherTextBuffer, bytesRead,
                    cipherTextLength-bytesRead, buffer, offset);
            plainTextLen += _decodeCipher1.decryptFinal (buffer, offset + plainTextLen);

            // The plaintext is already in the caller's buffer when this check runs, so on a
            // mismatch the caller must discard it; the exception is the only signal.
            if (_mac)
            {
                byte [] hash = new byte [_digestSize];
                _digester.digestInit();
                _digester.digestUpdate (_partnerKey1DataReversed, 0, _partnerKey1DataReversed.length);
                _digester.digestUpdate (buffer, offset, plainTextLen);
                _digester.digestFinal (hash, 0);

                if (!compareBytes (_hashBuffer, hash))
                {
                    String messageIndex = "crypto.rsa.R07.ex.fmt";
                    Object [] messageArgv = { messageIndex };
                    String message = RsaLocalizedError.getLocalizedError
                            ("{0}: The message was altered in transit.", messageArgv);
                    throw new CryptoException (message);
                }
            }
        }
        catch (JSAFE_Exception e)
        {
            throw new CryptoException (e);
        }

        return plainTextLen;
    }

    /**
     * Ciphers and digester are cleared and set to null, so a second close skips them; key objects
     * are cleared but kept, and the byte arrays are zeroed in place. After this, encrypt and
     * decrypt cannot be used, since they dereference the nulled ciphers and digester.
     */
    public void close()
            throws CryptoException
    {
        if (_encodeCipher1 != null)
        {
            _encodeCipher1.clearSensitiveData();
            _encodeCipher1 = null;
        }

        if (_encodeCipher2 != null)
        {
            _encodeCipher2.clearSensitiveData();
            _encodeCipher2 = null;
        }

        if (_decodeCipher1 != null)
        {
            _decodeCipher1.clearSensitiveData();
            _decodeCipher1 = null;
        }

        if (_decodeCipher2 != null)
        {
            _decodeCipher2.clearSensitiveData();
            _decodeCipher2 = null;
        }

        if (_key1 != null)
            _key1.clearSensitiveData();

        if (_key2 != null)
            _key2.clearSensitiveData();

        if (_partnerKey1 != null)
            _partnerKey1.clearSensitiveData();

        if (_partnerKey2 != null)
            _partnerKey2.clearSensitiveData();

        if (_key1Data != null) {
            for (int i = 0; i < _key1Data.length; i++)
                _key1Data[i] = 0;
        }

        if (_key2Data != null) {
            for (int i = 0; i < _key2Data.length; i++)
                _key2Data[i] = 0;
        }

        if (_partnerKey1Data != null) {
            for (int i = 0; i < _partnerKey1Data.length; i++)
                _partnerKey1Data[i] = 0;
        }

        if (_partnerKey2Data != null) {
            for (int i = 0; i < _partnerKey2Data.length; i++)
                _partnerKey2Data[i] = 0;
        }

        if (_key1DataReversed != null) {
            for (int i = 0; i < _key1DataReversed.length; i++)
                _key1DataReversed[i] = 0;
        }

        if (_partnerKey1DataReversed != null) {
            for (int i = 0; i < _partnerKey1DataReversed.length; i++)
                _partnerKey1DataReversed[i] = 0;
        }

        if (_digester != null)
        {
            _digester.clearSensitiveData();
            _digester = null;
        }

        // Hands the instance back to the parent after all key material is zeroed.
        _parent.close (this);
    }

    /**
     * Summary of the negotiated RSA transform and length, symmetric transform and digest; before
     * keyExchange it shows "Unknown" names and length 0.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer (1024);

        buf.append ("Asymmetric=").append(_asymmetricCipherName);
        buf.append ("/").append(_rsaKeyLength).append("|");
        buf.append ("Symmetric=").append(_symmetricCipherName).append("|");
        buf.append ("Digester=").append(_digestName);

        return buf.toString();
    }

    /**
     * Four-byte tag written in the public-key blob just before the key length; the incoming tag is
     * skipped, not checked.
     */
    private static final byte [] _rsaMagic = { (byte) 'R', (byte) 'S', (byte) 'A', (byte) '1' };
    /**
     * Three-byte record ids; each is written before a one-byte version, and on input only the
     * version byte in the low end of the first int is checked.
     */
    private static final byte [] _sizeRecordId = { (byte) 'S', (byte) 'I', (byte) 'Z' };
    private static final byte [] _publicKeyRecordId = { (byte) 'P', (byte) 'U', (byte) 'B' };
    private static final byte [] _secretKeyRecordId = { (byte) 'S', (byte) 'E', (byte) 'C' };

    private static final int _sizeRecordVersion = 0;
    private static final int _publicKeyRecordVersion = 1;
    private static final int _secretKeyRecordVersion = 1;

    /**
     * Blob type bytes written at the start of each key blob; the incoming ones are skipped, not
     * checked.
     */
    private static final int _publicKeyBlob = 6;
    private static final int _simpleBlob = 1;
    private static final int _blobVersion = 2;

    private RsaCrypto _parent;

    private String _algName;

    /**
     * Negotiated RSA length in bits, set from the peer's size reply; it sizes every RSA block.
     */
    private int _rsaKeyLength;
    /**
     * Negotiated symmetric key length in bits, which sets the exchanged key bytes for RC2 and RC4
     * and the salt size for every algorithm.
     */
    private int _rc4KeyLength;
    private int _certificateSize;
    private int _feature1;
    private int _feature2;

    private JSAFE_MessageDigest _digester;

    private JSAFE_SymmetricCipher _encodeCipher1;
    private JSAFE_SymmetricCipher _decodeCipher1;
    private JSAFE_SymmetricCipher _encodeCipher2;
    private JSAFE_SymmetricCipher _decodeCipher2;
    
    /**
     * Our keys encrypt outgoing data and the partner keys decrypt incoming data; the second pair
     * exists only under MAC.
     */
    private JSAFE_SecretKey _key1, _key2, _partnerKey1, _partnerKey2;
    private byte [] _key1Data, _key2Data;
    private byte [] _partnerKey1Data, _partnerKey2Data;
    /**
     * Reversed copies of the exchanged key bytes only, used as the digest prefix for messages in
     * each direction.
     */
    private byte [] _key1DataReversed, _partnerKey1DataReversed;

    private byte [] _hashBuffer;

    /**
     * _saltSize is bytes per key per message; _effectiveKeyDataSize is where salt starts in each
     * key array.
     */
    private int _blockSize, _digestSize, _encryptedDigestSize, _saltSize, _effectiveKeyDataSize;
    private boolean _mac;

    private String _asymmetricCipherName;
    private String _symmetricCipherName;
    private String _digestName;

    /**
     * Returns a new array of exactly length bytes holding src[start..start+length) in reverse
     * order, or null for null input; {1, 2, 3} with start 0 and length 3 gives {3, 2, 1}.
     */
    private static byte [] reverseBytes (byte [] src, int start, int length)
    {
        if (src == null)
            return null;

        byte [] tgt = new byte [length];

        int i, j;
        for (i = start, j = length-1; i < start+length; i++, j--)
            tgt[j] = src[i];

        return tgt;
    }

    /**
     * Two null arrays compare equal; one null or a length difference gives false, and otherwise
     * the first differing byte returns false.
     */
    private static boolean compareBytes (byte [] s1, byte [] s2)
    {
        if (s1 == null && s2 == null)
            return true;

        if (s1 == null || s2 == null)
            return false;

        if (s1.length != s2.length)
            return false;

        for (int i = 0; i < s1.length; i++)
        {
            if (s1[i] != s2[i])
                return false;
        }

        return true;
    }

    /**
     * Writes n zero bytes, four at a time and then singly: 16 gives four ints, 5 gives one int and
     * one byte.
     */
    private static void writeNulls (DataOutputStream oStream, int n)
            throws IOException
    {
        while (n >= 4) { oStream.writeInt (0); n -= 4; }
        while (n >= 1) { oStream.write (0); n--; }
    }
    
    /**
     * This and the four helpers below pass the FIPS context to getInstance when one exists and use
     * the two-argument form otherwise, so every object in one exchange is built the same way.
     */
    private static JSAFE_MessageDigest JSAFE_MessageDigest_getInstance(String digest,
            String cryptoDevice, FIPS140Context fips)
    throws JSAFE_Exception
    {
        return fips != null
            ? JSAFE_MessageDigest.getInstance(digest,
                                              cryptoDevice, fips)
            : JSAFE_MessageDigest.getInstance(digest, cryptoDevice);
    }

    private static JSAFE_SymmetricCipher JSAFE_SymmetricCipher_getInstance(String cipher,
            String cryptoDevice, FIPS140Context fips)
    throws JSAFE_Exception
    {
        return fips != null
            ? JSAFE_SymmetricCipher.getInstance(cipher,
                                                cryptoDevice, fips)
            : JSAFE_SymmetricCipher.getInstance(cipher, cryptoDevice);
    }

    private static JSAFE_PublicKey JSAFE_PublicKey_getInstance(String pkcsAlgorithm,
            String cryptoDevice, FIPS140Context fips)
    throws JSAFE_Exception
    {
        return fips != null
            ? JSAFE_PublicKey.getInstance(pkcsAlgorithm,
                                          cryptoDevice, fips)
            : JSAFE_PublicKey.getInstance(pkcsAlgorithm, cryptoDevice);
    }

    private static JSAFE_AsymmetricCipher JSAFE_AsymmetricCipher_getInstance(String asymmetricCipher,
            String cryptoDevice, FIPS140Context fips)
    throws JSAFE_Exception
    {
        return fips != null
            ? JSAFE_AsymmetricCipher.getInstance(asymmetricCipher,
                                                 cryptoDevice, fips)
            : JSAFE_AsymmetricCipher.getInstance(asymmetricCipher, cryptoDevice);
    }

    private static JSAFE_SecretKey JSAFE_SecretKey_getInstance(String keyAlg,
            String cryptoDevice, FIPS140Context fips)
    throws JSAFE_Exception
    {
        return fips != null
            ? JSAFE_SecretKey.getInstance(keyAlg,
                                          cryptoDevice, fips)
            : JSAFE_SecretKey.getInstance(keyAlg, cryptoDevice);
    }

}
