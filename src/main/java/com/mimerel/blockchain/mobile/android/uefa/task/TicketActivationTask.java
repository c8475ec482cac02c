/*
 * Activates a user's tickets for one event on a background thread. Each barcode is decrypted with
 * a key derived from the PIN, and the outcome is recorded in the local database. activateTickets
 * loads the user's pending transfers and stored barcode rows, then walks the server's ticket list:
 * each live ticket of the event has its header read, 16 bytes decrypted with AES-CBC and the
 * barcode digits unpacked, while tickets of another event only mark an existing row as failed.
 * Each outcome is logged through storeLog. Finally the user's stored rows are replaced by the
 * collected list, and the callback receives the last decrypted block as text, or null on a
 * decryption or bounds failure.
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcode;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcodeDao;
import com.mimerel.blockchain.mobile.android.uefa.dao.Log;
import com.mimerel.blockchain.mobile.android.uefa.dao.LogDao;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.txapi.phone.TxApiHelper;
import com.mimerel.blockchain.txapi.phone.types.TicketInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.generators.SCrypt;

public class TicketActivationTask extends AsyncTask<Void, Void, String> {

    /**
     * Equals 2^128. toUnsignedBytes adds it to lift a negative 128-bit two's-complement value into
     * the unsigned range.
     */
    private static final BigInteger UINT128_MODULUS = BigInteger.ONE.shiftLeft(128);

    /**
     * The scrypt N parameter, 2^12 = 4096. Changing it changes every derived key, so barcodes
     * encrypted under the current value would no longer decrypt.
     */
    public static final int SCRYPT_COST = (int) Math.pow(2, 12);
    /**
     * Fixed 16-byte initialisation vector, the AES block size that CBC requires. It is used for
     * every decryption and must match the one used when the barcodes were encrypted.
     */
    private final byte[] IV = new byte[] {
            'A', 'h', 0x18, '$',
            ',', '(', '>', 'X',
            'V', 'Q', 'D', 'I',
            'O', 0x10, 0x02, 0x33
    };

    /**
     * Created and keyed by initCipher for the first ticket that matches the event, then reused for
     * every later ticket in this task.
     */
    private Cipher cipher = null;
    private int pin;
    private int eventId;
    private String channel;
    private String userId;
    private String phoneNumber;
    private String beaconName;
    private List<TicketResponse> ticketResponses;
    private Context context;
    private ActivationCallback callback;

    public TicketActivationTask(Context context, int pin, int eventId, String channel, String userId,
                                String phoneNumber, String beaconName, List<TicketResponse> ticketResponses,
                                ActivationCallback callback) {
        this.context = context;
        this.pin = pin;
        this.eventId = eventId;
        this.channel = channel;
        this.userId = userId;
        this.phoneNumber = phoneNumber;
        this.beaconName = beaconName;
        this.ticketResponses = ticketResponses;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        return executeActivation(params);
    }

    protected String executeActivation(Void... args) {
        return activateTickets(pin, eventId, channel, userId, phoneNumber, beaconName, ticketResponses);
    }

    protected void onPostExecute(String result) {
        notifyResult(result);
    }

    protected void notifyResult(String result) {
        super.onPostExecute(result);
        callback.onResult(result);
    }

    private String activateTickets(int pin, int eventId, String channel, String userId, String phoneNumber, String beaconName,
                                   List<TicketResponse> ticketResponses) {

        // The application context must be a UefaBlockchainApplication, or this cast fails.
        DecryptedTicketBarcodeDao decryptedTicketBarcodeDao =
                ((UefaBlockchainApplication) context.getApplicationContext()).getDecryptedTicketBarcodeDao();
        String ticketBarcode = "";
        byte[] decryptedPayload = new byte[0];

        try {
            // The user's pending transfers. A ticket listed here is skipped below: it is neither
            // decrypted nor given a row.
            List<TicketTransferHistory> ticketTransferHistory =
                    ((UefaBlockchainApplication) context.getApplicationContext()).getTicketTransferHistoryDao().queryBuilder().
                            where(TicketTransferHistoryDao.Properties.IsPending.eq(true),
                                    TicketTransferHistoryDao.Properties.UserId.eq(userId)).list();

            // Counts rows of all users. Zero means every decrypted ticket is new, so the lookup in
            // the stored rows is skipped.
            long decryptedBarcodeRowsCount = decryptedTicketBarcodeDao.count();
            List<DecryptedTicketBarcode> decryptedTickets = new ArrayList<>();
            boolean isTicketInDaoSuccess = false;
            // The user's stored rows. When anything is collected, all of them are deleted at the
            // end and replaced by decryptedTickets.
            List<DecryptedTicketBarcode> decryptedTicketBarcodes = decryptedTicketBarcodeDao.queryBuilder().
                    where(DecryptedTicketBarcodeDao.Properties.UserId.eq(userId)).list();
            for (TicketResponse ticketResponse : ticketResponses) {

                isTicketInDaoSuccess = false;
                String decryptedTicket;
                long openTime = new Date().getTime();
                // Deleted and validated tickets are skipped entirely. Their stored rows are not
                // re-added, so the final deleteInTx drops them whenever anything else was
                // collected.
                if (!ticketResponse.getTicketState().equals("deleted")
                        && !ticketResponse.getTicketState().equals("validated")) {

                    TicketInfo ticketInfo = null;
                    // A deserialization failure is logged and leaves ticketInfo null. The event id
                    // then stays 0, so unless the requested event is 0 the ticket is treated as
                    // belonging to another event.
                    try {
                        ticketInfo = TxApiHelper.deserializeTicketInfo(ticketResponse.getTicketInfo());
                    } catch (IllegalArgumentException e) {
                        AppLogger.logError(getClass(), e, "Can not deserialize ticket info");
                    }
                    String gateNumber = "";
                    String base64EncodedTicketBarcode = "";
                    int eventIdOfTicket = 0;
                    if (ticketInfo != null) {
                        base64EncodedTicketBarcode = ticketInfo.getBarcode();
                        gateNumber = ticketInfo.getGate();
                        // A null event id counts as "0". A non-numeric id throws
                        // NumberFormatException, which none of the catch blocks here handle.
                        eventIdOfTicket = Integer.parseInt(ticketInfo.getEventId() == null ? "0" : ticketInfo.getEventId());
                    }
                    // We check to see the retrieved tickets are valid tickets of this event or not.
                    if (eventIdOfTicket == eventId) {
                        // Only the first call has an effect, because initCipher returns early once
                        // a cipher exists. The key is fixed by this task's pin, eventId and
                        // userId, which are the same for every ticket.
                        initCipher(pin, eventId, userId);
                        ticketBarcode = base64EncodedTicketBarcode;
                        boolean isFound = false;
                        for (TicketTransferHistory ticketTransfer : ticketTransferHistory) {
                            // The server's ticket id is trimmed before comparison; the stored
                            // transfer id is compared as it is.
                            if (ticketTransfer.getTicketId().equals(ticketResponse.getTicketId().trim())) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {

                            // Layout of the decoded data: bytes 0-1 hold the barcode length in
                            // bits and bytes 4-5 the digit count, both little-endian; bytes 6-21
                            // are one AES block; bytes 2-3 are not read. Data too short for these
                            // reads throws ArrayIndexOutOfBoundsException, which the outer catch
                            // turns into a FAIL log and a null result.
                            byte[] data = Base64.decode(ticketBarcode, Base64.NO_WRAP);

                            // Length of (encrypted) barcode in bits, bytes 0 - 1
                            int barcodeLength = data[1] >= 0 ? data[1] : 256 + data[1];
                            barcodeLength = (barcodeLength << 8) | (data[0] >= 0 ? data[0] : 256 + data[0]);
                            // Number of decimal digits of barcode, bytes 4 - 5
                            int numberOfDigits = data[5] >= 0 ? data[5] : 256 + data[5];
                            numberOfDigits = (numberOfDigits << 8) | (data[4] >= 0 ? data[4] : 256 + data[4]);
                            // Encrypted barcode, starting at byte 6
                            byte[] encryptedBarcode = new byte[16];
                            System.arraycopy(data, 6, encryptedBarcode, 0, encryptedBarcode.length);
                            // With NoPadding, exactly one 16-byte block goes in and one comes out.
                            // A wrong PIN does not throw here: it silently yields different bytes,
                            // and those become a different barcode.
                            decryptedPayload = cipher.doFinal(encryptedBarcode);
                            // Unpack the actual barcode
                            BitSet decryptedBocodeInBits = BitSet.valueOf(decryptedPayload);
                            BitSet finalTickectBarcodeInBits = new BitSet(barcodeLength);
                            copyBits(decryptedBocodeInBits, 0, finalTickectBarcodeInBits, 0, barcodeLength);

                            // BitSet.toByteArray returns little-endian bytes, trimmed after the
                            // highest set bit, and BigInteger reads them as big-endian two's
                            // complement. For example, {0x01, 0x02} reads as 258. {0xFF} reads as
                            // -1, which toUnsignedBytes lifts to 2^128-1, and the outer BigInteger
                            // keeps that positive value.
                            String ticketBarcodePayload = new BigInteger(toUnsignedBytes(new BigInteger(
                                    finalTickectBarcodeInBits.toByteArray()))).toString();
                            // Left-pads the digits with zeros to the length from the header. For
                            // example, "258" with 6 digits becomes "000258"; a longer string is
                            // left as it is.
                            decryptedTicket = StringUtils.leftPad(ticketBarcodePayload, numberOfDigits, '0');

                            if (!ticketBarcode.isEmpty()) {
                                // With an empty table, the ticket is recorded as newly activated
                                // without any lookup.
                                if (decryptedBarcodeRowsCount == 0) {
                                    DecryptedTicketBarcode decryptedTicketBarcode = new DecryptedTicketBarcode();
                                    decryptedTicketBarcode.setTicketId(ticketResponse.getTicketId().trim());
                                    decryptedTicketBarcode.setDecryptedBarcode(decryptedTicket);
                                    decryptedTicketBarcode.setEventId(eventId);
                                    decryptedTicketBarcode.setChannel(channel);
                                    decryptedTicketBarcode.setGateNumber(gateNumber);
                                    decryptedTicketBarcode.setIsActivatedSuccess(true);
                                    decryptedTicketBarcode.setIsAlreadyActive(false);
                                    decryptedTicketBarcode.setIsActivatedFail(false);
                                    decryptedTicketBarcode.setUserId(userId);
                                    decryptedTicketBarcode.setDateOpen(new Date());
                                    decryptedTickets.add(decryptedTicketBarcode);
                                    long closeTime = new Date().getTime();
                                    // A channel equal to the manual_activation string is logged
                                    // with the MANUAL outcome. Any other channel is logged as a
                                    // beacon activation with SUCCESS.
                                    if (context.getString(R.string.manual_activation).equals(channel)) {
                                        storeLog(channel, userId, phoneNumber, String.format("Ticket activation OK - PIN: %s", pin), beaconName,
                                                ticketInfo.getTicketNumber(), AppUtils.Outcome.MANUAL.toString(), openTime, closeTime);
                                    } else {
                                        storeLog(channel, userId, phoneNumber, String.format("Ticket activation OK by beacon - PIN: %s", pin), beaconName,
                                                ticketInfo.getTicketNumber(), AppUtils.Outcome.SUCCESS.toString(), openTime, closeTime);
                                    }
                                } else {
                                    // A stored row with the same ticket id is reused and marked
                                    // already active. It keeps its earlier barcode, gate and open
                                    // date, so the value just decrypted is not written. This is
                                    // logged as a beacon activation whatever the channel.
                                    for (int counter = 0; counter < decryptedTicketBarcodes.size(); counter++) {
                                        if (decryptedTicketBarcodes.get(counter).getTicketId().equals(ticketResponse.getTicketId().trim())) {
                                            isTicketInDaoSuccess = true;
                                            decryptedTicketBarcodes.get(counter).setIsActivatedSuccess(false);
                                            decryptedTicketBarcodes.get(counter).setIsAlreadyActive(true);
                                            decryptedTicketBarcodes.get(counter).setIsActivatedFail(false);
                                            decryptedTickets.add(decryptedTicketBarcodes.get(counter));
                                            long closeTime = new Date().getTime();
                                            storeLog(channel, userId, phoneNumber, String.format("Ticket already activated by beacon - PIN: %s", pin), beaconName,
                                                    ticketInfo.getTicketNumber(), AppUtils.Outcome.SUCCESS.toString(), openTime, closeTime);
                                            break;
                                        }
                                    }
                                    // With no stored row for this ticket, a new row is built
                                    // exactly as in the empty-table case.
                                    if (!isTicketInDaoSuccess) {
                                        DecryptedTicketBarcode decryptedTicketBarcode = new DecryptedTicketBarcode();
                                        decryptedTicketBarcode.setTicketId(ticketResponse.getTicketId().trim());
                                        decryptedTicketBarcode.setDecryptedBarcode(decryptedTicket);
                                        decryptedTicketBarcode.setEventId(eventId);
                                        decryptedTicketBarcode.setChannel(channel);
                                        decryptedTicketBarcode.setGateNumber(gateNumber);
                                        decryptedTicketBarcode.setIsActivatedSuccess(true);
                                        decryptedTicketBarcode.setIsAlreadyActive(false);
                                        decryptedTicketBarcode.setIsActivatedFail(false);
                                        decryptedTicketBarcode.setDateOpen(new Date());
                                        decryptedTicketBarcode.setUserId(userId);
                                        decryptedTickets.add(decryptedTicketBarcode);
                                        long closeTime = new Date().getTime();
                                        if (context.getString(R.string.manual_activation).equals(channel)) {
                                            storeLog(channel, userId, phoneNumber, String.format("Ticket activation OK - PIN: %s", pin), beaconName,
                                                    ticketInfo.getTicketNumber(), AppUtils.Outcome.MANUAL.toString(), openTime, closeTime);
                                        } else {
                                            storeLog(channel, userId, phoneNumber, String.format("Ticket activation OK by beacon - PIN: %s", pin), beaconName,
                                                    ticketInfo.getTicketNumber(), AppUtils.Outcome.SUCCESS.toString(), openTime, closeTime);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A ticket of another event only marks its existing stored row as failed
                        // and keeps it. No new row is made and nothing is logged.
                        for (int counter = 0; counter < decryptedTicketBarcodes.size(); counter++) {
                            if (decryptedTicketBarcodes.get(counter).getTicketId().equals(ticketResponse.getTicketId().trim())) {
                                decryptedTicketBarcodes.get(counter).setIsActivatedFail(true);
                                decryptedTicketBarcodes.get(counter).setIsAlreadyActive(false);
                                decryptedTicketBarcodes.get(counter).setIsActivatedSuccess(false);
                                decryptedTickets.add(decryptedTicketBarcodes.get(counter));
                                break;
                            }
                        }
                    }
                }
            }

            // If nothing was collected, the stored rows stay untouched. Otherwise any user row
            // missing from decryptedTickets is removed, because the delete covers every row loaded
            // above.
            if (!decryptedTickets.isEmpty()) {
                decryptedTicketBarcodeDao.deleteInTx(decryptedTicketBarcodes);
                decryptedTicketBarcodeDao.insertInTx(decryptedTickets);
            }

        } catch (IllegalBlockSizeException e) {
            AppLogger.logWarning(TicketActivationTask.class, e, "Illegal Block Size Exception");
            storeLog(channel, userId, phoneNumber, String.format("Ticket activation failed - PIN: %s", pin), beaconName,
                    "", AppUtils.Outcome.FAIL.toString(), 0L, 0L);
            return null;
        } catch (BadPaddingException e) {
            AppLogger.logWarning(TicketActivationTask.class, e, "Bad Padding Exception");
            storeLog(channel, userId, phoneNumber, String.format("Ticket activation failed - PIN: %s", pin), beaconName,
                    "", AppUtils.Outcome.FAIL.toString(), 0L, 0L);
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            AppLogger.logWarning(TicketActivationTask.class, e, "Array Index Out Of Bounds Exception");
            storeLog(channel, userId, phoneNumber, String.format("Ticket activation failed - PIN: %s", pin), beaconName,
                    "", AppUtils.Outcome.FAIL.toString(), 0L, 0L);
            return null;
        }
        // The last decrypted 16-byte block is decoded with the platform charset. If no ticket was
        // decrypted, the result is an empty string rather than null.
        return new String(decryptedPayload);
    }

    private void storeLog(String channel, String userId, String phoneNumber, String message, String beaconName,
                          String ticketId, String activationStatus, long openTime, long closeTime) {
        LogDao logDao = ((UefaBlockchainApplication) context.getApplicationContext()).getLogDao();
        // The Z pattern writes the numeric zone offset, such as "+0100".
        SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        Log log = new Log();
        log.setUserId(userId);
        log.setPhoneNumber(phoneNumber);
        log.setTicketId(ticketId);
        log.setBeaconName(beaconName);
        log.setPlatform("ANDROID");
        log.setOsVersion(Build.VERSION.RELEASE);
        log.setPhoneModel(AppUtils.getDeviceName());
        try {
            // If the lookup fails, the app version is left unset and the log is still stored.
            log.setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logWarning(getClass(), e, "Can not find package name");
        }
        log.setAppName(context.getString(R.string.app_name));
        log.setTime(isoDate.format(new Date()));
        log.setMessage(message);
        log.setActivationStatus(activationStatus);
        // The duration is in milliseconds; the failure paths pass 0 and 0, so it becomes 0.
        log.setDuration(closeTime - openTime);
        log.setIsPending(false);
        logDao.insert(log);
        AppLogger.logVerbose(getClass(), "Log store");
    }

    private void initCipher(int pin, int eventId, String userId) {

        // Derive a long encryption key from PIN code
        SecretKeySpec key = null;
        // Runs once per task. A failed getInstance leaves cipher null, and initialisation is
        // skipped.
        if (cipher == null) {
            try {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                AppLogger.logWarning(getClass(), e, "Can not get instance of this cipher");
            }

            try {
                if (cipher != null) {
                    // The password is the PIN's decimal text, and the salt is userId and eventId
                    // joined as text. For example, PIN 1234, user "u1" and event 7 give the
                    // password "1234" and the salt "u17".
                    key = deriveKey(String.valueOf(pin), userId, String.valueOf(eventId));
                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
                }
            } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
                AppLogger.logWarning(getClass(), e, "Can not init this cipher");
            }
        }
    }

    private SecretKeySpec deriveKey(String pin, String userId, String eventId) {
        byte[] pinBytes = new byte[0];
        try {
            pinBytes = pin.getBytes("UTF-8");
            byte[] salt = (userId + eventId).getBytes("UTF-8");
            // scrypt with N=4096, r=8 and p=1 yields 16 bytes, which is an AES-128 key.
            pinBytes = SCrypt.generate(pinBytes, salt, SCRYPT_COST, /* r */ 8, /* p */ 1, /* length in bytes */ 16);

        } catch (UnsupportedEncodingException e) {
            AppLogger.logWarning(getClass(), e, "Unsupported Encoding Exception");
        }
        return new SecretKeySpec(pinBytes, "AES");
    }

    private void copyBits(
            BitSet source, int sourcePosition,
            BitSet target, int targetPosition,
            int n) {

        // Copies bit by bit. Reading past the source's length returns false, and target bits past
        // n are left untouched.
        for (int i = 0; i < n; ++i)
            target.set(i + targetPosition, source.get(i + sourcePosition));
    }

    /**
     * Return unsigned representation of a 128-bit signed integer.
     *
     * @param signed Signed integer, 128-bit two's complement representation
     * @return Unsigned big-endian octet array
     */
    private byte[] toUnsignedBytes(BigInteger signed) {
        // For example, -1 becomes 2^128-1, and its toByteArray has 17 bytes with a leading zero,
        // so it stays positive when read back. A non-negative value is returned unchanged.
        BigInteger unsigned =
                signed.compareTo(BigInteger.ZERO) < 0 ? signed.add(UINT128_MODULUS) : signed;
        return unsigned.toByteArray();
    }

    public interface ActivationCallback {
        void onResult(String result);
    }

}
