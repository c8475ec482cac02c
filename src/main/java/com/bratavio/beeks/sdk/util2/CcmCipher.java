/*
 * Encrypts and decrypts messages with AES in counter mode plus a 4-byte CBC-MAC check, under a key
 * derived from an app id and a master key. Each direction keeps its own message counter, and that
 * counter enters every counter and MAC block. A message therefore decrypts only when
 * decryptCounter holds the value its sender used. A message is a fixed header byte, the encrypted
 * payload, then the encrypted 4 check bytes.
 */
package com.bratavio.beeks.sdk.util2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CcmCipher {

    long encryptCounter = 0;
    long decryptCounter = 0;
    byte[] key = null;

    /**
     * key[0..16] is appId encrypted under masterKey and serves as the AES key for every later
     * block. key[16..32] is that block encrypted again, and its bytes 16 to 23 go into each nonce
     * block.
     */
    public CcmCipher(byte[] appId, byte[] masterKey) {
        key = new byte[32];
        CryptoUtils.aesEncryptBlock(appId, 0, key, 0, masterKey);
        CryptoUtils.aesEncryptBlock(key, 0, key, 16, masterKey);
    }

    /**
     * Block layout: flags in byte 0, then the counter little-endian in bytes 1 to 5. Key bytes 16
     * to 23 overwrite the upper counter bytes at 6 to 13, and the length goes big-endian into
     * bytes 14 and 15. Bit 39 is the top bit of byte 5, so encrypt and decrypt build different
     * blocks for equal counters.
     */
    void buildBlock(byte[] block, byte[] mac, long ctr, byte flags, int length, boolean enc) {
        ByteBuffer bb = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(flags);
        if (enc)
            ctr |= (1L << 39);
        bb.putLong(ctr);
        ((Buffer) bb).position(6);
        bb.put(key, 16, 8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) length);

        byte[] output = CryptoUtils.aesEncrypt(block, 0, key);

        System.arraycopy(output, 0, mac, 0, 16);
    }

    void xorBytes(byte[] result, byte[] lhs, byte[] rhs, int offset, int length) {
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (lhs[i] ^ rhs[i + offset]);
        }
    }

    /**
     * Each 16-byte chunk of secret is XORed into mac and then mac is encrypted in place. A short
     * final chunk is XORed only over its own bytes, which acts as zero padding.
     */
    void computeMac(byte[] mac, byte[] secret, int length) {
        int pass = 1;
        int offset = 0;
        while (offset < length) {
            // encrypt check bytes
            if (length - offset >= 16) {
                xorBytes(mac, mac, secret, offset, 16);
            } else {
                xorBytes(mac, mac, secret, offset, length - offset);
            }

            // AES CBC
            CryptoUtils.aesEncryptBlock(mac, 0, mac, 0, key);

            offset += 16;
            pass++;
        }
    }

    /**
     * Only ctr[15] changes per block, numbered from 1, leaving block 0 for masking the check
     * bytes.
     */
    public void ctrEncrypt(byte[] ctr, byte[] dataIn, int dataOffset, ByteBuffer bb, int length) {

        int sizeLeft = length;
        int offset = 0;
        int pass = 1;

        while (offset < length) {
            int sizeCur = (sizeLeft > 16) ? 16 : sizeLeft;

            // put the block counter into the last byte of ctr
            ctr[15] = (byte) pass;

            // encrypt the counter block
            byte[] output = CryptoUtils.aesEncrypt(ctr, 0, key);

            xorBytes(output, output, dataIn, offset + dataOffset, sizeCur);
            bb.put(output, 0, sizeCur);

            offset += 16;
            sizeLeft -= 16;
            pass++;
        }
    }

    public byte[] decrypt(byte[] data) {

        int sz = data.length;

        // A message needs more than the header byte and 4 check bytes, or there is no payload. A
        // 15-byte message gives 10 bytes of plain text.
        if (sz <= 5)
            return null;

        byte[] plain = new byte[sz - 5];
        ByteBuffer bb = ByteBuffer.wrap(plain);

        // check header
        if (123 != data[0])
            return null;

        // length without the header byte
        int sizeF1 = sz - 1;
        byte[] ctrBlock = new byte[16];
        byte[] block = new byte[16];
        byte[] check = new byte[4];
        // encrypt counter 0 with the fill CCM algo
        buildBlock(ctrBlock, block, decryptCounter, (byte) 1, 0, false);

        // and decrypt check bytes
        xorBytes(check, block, data, sizeF1 + 1 - 4, 4);
        // The keystream has to run before ctrBlock is rewritten into the MAC start block below.
        ctrEncrypt(ctrBlock, data, 1, bb, sizeF1 - 4);

        // second part of the decryption
        ctrBlock[0] = 9;
        ctrBlock[14] = (byte) ((sizeF1 - 4) >> 8);
        ctrBlock[15] = (byte) ((sizeF1 - 4) & 0xFF);
        CryptoUtils.aesEncryptBlock(ctrBlock, 0, block, 0, key);

        computeMac(block, bb.array(), sizeF1 - 4);
        // The counter advances before the check comparison, so a rejected message still uses up a
        // counter value.
        decryptCounter++;

        if (block[0] != check[0] || block[1] != check[1] || block[2] != check[2] || block[3] != check[3])
            return null;

        return plain;
    }

    public byte[] encrypt(byte[] data) {

        int sz = data.length;
        // room for the header byte and the 4 check bytes
        byte[] cipher = new byte[sz + 5];
        ByteBuffer bb = ByteBuffer.wrap(cipher);

        // header
        bb.put((byte) 123);

        byte[] ctrBlock = new byte[16];
        byte[] block = new byte[16];
        byte[] check = new byte[4];

        buildBlock(ctrBlock, block, encryptCounter, (byte) 9, sz, true);
        // and compute check bytes
        computeMac(block, data, sz);
        System.arraycopy(block, 0, check, 0, 4);

        // The MAC start block is reused as counter block 0 by resetting its flags and clearing the
        // length bytes.
        ctrBlock[0] = 1;
        ctrBlock[14] = 0;
        ctrBlock[15] = 0;

        // encrypt the counter entirely
        CryptoUtils.aesEncryptBlock(ctrBlock, 0, block, 0, key);
        xorBytes(check, check, block, 0, 4);
        // and encrypt the content bytes
        ctrEncrypt(ctrBlock, data, 0, bb, sz);

        bb.put(check);
        encryptCounter++;

        return cipher;
    }
}
