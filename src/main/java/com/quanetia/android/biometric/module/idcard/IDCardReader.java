/*
 * Drives an identity-card reader over the transport inherited from BiometricDevice. Each command
 * method builds a send packet from a command byte and a parameter byte, exchanges it through
 * controlDevice, and judges the result by the reply's third status word. controlDevice chooses
 * between a USB path, which does one write and one read and throws on any failure, and a serial
 * path, which polls in chunks until the reply length is known and reached. Every public method
 * that talks to the device synchronizes on deviceLock, so commands on one instance never
 * interleave. readCardEx also keeps the last decoded card in fields that the getLast accessors
 * return.
 */
package com.quanetia.android.biometric.module.idcard;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.util.Formatter;
import java.util.Map;

public class IDCardReader extends BiometricDevice implements IDCardReaderInterface {

    private static IDCardReader idcardReader = null;
    /**
     * Guards the transport for open, close, destroy and every command, since each exchange is a
     * write followed by reads that another thread must not split.
     */
    protected Object deviceLock = new Object();
    private String version = "NIDReader 2.0.13\t20170609";
    /**
     * Written only by readCardEx, which sets both to null first and then fills at most one of
     * them.
     */
    private IDCardInfo mIDCardInfo = null;
    private IDPRPCardInfo  mPRPIDCardInfo = null;

    public IDCardReader(Context context, TransportType type, Map<String, Object> params) {
        super(context, type, params);
    }

    /**
     * Not synchronized; returns whatever the latest readCardEx left, which is null if that call
     * failed or found the other card type.
     */
    public IDCardInfo getLastIDCardInfo() {
        return mIDCardInfo;
    }

    public IDPRPCardInfo getLastPRPIDCardInfo() {
        return mPRPIDCardInfo;
    }
    /**
     * Initializes the transport and then opens the given index; a transport error is logged and
     * rethrown as an open failure carrying the transport's own error code.
     */
    @Override
    public void open(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                transportDevice.init();
                transportDevice.open(index);
            } catch (BiometricTransportException e) {
                LogHelper.e("Open idcardreader " + index + " failed!" + "Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                throw IDCardReaderException.openIDCardReaderFailed(e.getErrorCode());
            }
        }
    }

    /**
     * Closes the index before freeing it; any transport error becomes a close failure with the
     * transport's code.
     */
    @Override
    public void close(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                transportDevice.close(index);
                transportDevice.free(index);
            } catch (BiometricTransportException e) {
                LogHelper.e("Close idcardreader "+ index + " failed!" + "Reason: " + e.getMessage()
                        + "Internal error code: " + e.getErrorCode());
                throw IDCardReaderException.closeIDCardReaderFailed(e.getErrorCode());
            }
        }
    }

    /**
     * Non-USB transports go the serial way, which reports failure as false rather than an
     * exception, so that false is turned into a -20012 control failure here.
     */
    private void controlDevice(int index, IDCardReaderSendData idCardReaderSendData,IDCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException {
        if(transportDevice.getType() == TransportType.USB){
            controlDevice_usb(index, idCardReaderSendData, idCardReaderRetData, timeout);
        }else if(!controlDevice_serial(index,idCardReaderSendData,idCardReaderRetData,timeout)){
            // No complete reply: the exchange failed, as the USB path reports it.
            throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
        }
    }
    /**
     * Sends the whole packet in one write and takes the reply from one read of up to 4096 bytes,
     * so the reply must arrive in a single transfer within the timeout.
     */
    private void controlDevice_usb(int index, IDCardReaderSendData idCardReaderSendData,IDCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException {
        // Drain any stale data left in the transport before sending
        try {
            byte[] buf = new byte[4096];
            // The 5 ms timeout keeps the drain short, and its errors are only printed so an empty
            // or idle port does not abort the exchange.
            transportDevice.read(index, buf, 4096, 5);
        }
        catch (BiometricTransportException e){
            e.printStackTrace();
        }
        try{
            int length = idCardReaderSendData.getPacketLen();
            byte[] inbuf = new byte[length];
            byte[] outbuf = new byte[4096];
            // packet fills inbuf, which is sized by getPacketLen, and returns false if the send
            // data cannot be encoded; that gives -20004 before anything is written.
            if (!idCardReaderSendData.packet(inbuf)) {
                LogHelper.e("controlDevice faile! Reason: invalid data");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
            }
            transportDevice.write(index, inbuf, length,  timeout);
            // A read that returns zero bytes is treated as no reply at all and reported as -20012.
            if(transportDevice.read(index,outbuf,4096,timeout)==0){
                LogHelper.e("controlDevice faile! Reason: read timeout");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
            }
            ToolUtils.outputHexString(outbuf);
            if (!idCardReaderRetData.unPacket(outbuf)) {
                LogHelper.e("controlDevice faile! Reason: unpacket fail");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
            }
            // Only this path compares the computed checksum with the received one; a mismatch
            // gives -20005.
            if (idCardReaderRetData.calcCheckSum() != idCardReaderRetData
                    .getChecksum()) {
                LogHelper.e("controlDevice faile! Reason: wrong checksum");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20005);
            }
        }
        catch (BiometricTransportException e) {
            LogHelper.e("controlDevice " + index + " failed!" + "Reason: " + e.getMessage()
                    + "Internal error code: " + e.getErrorCode());
            throw IDCardReaderException.controlIDCardDeviceFailed(e.getErrorCode());
        }
    }
    /**
     * Discards bytes already waiting on the port, with up to 100 ms for them to arrive, so an old
     * reply is not taken as the answer to the next command; errors are only printed.
     */
    private void resetPort(int index){
        byte[] buf = new byte[4096];
        try {
            transportDevice.read(index, buf, buf.length, 100);
        }
        catch (BiometricTransportException e){
            e.printStackTrace();
        }
    }
    /**
     * Turns a transport exception into false so the serial path can return early without throwing.
     */
    private boolean sendBuffer(int index,byte[] buf,int timeout){
        boolean ret = true;
        try {
            transportDevice.write(index, buf, buf.length, timeout);
        }
        catch (BiometricTransportException e){
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
    /**
     * Returns 0 both on timeout and on a transport exception, so callers see an error simply as no
     * data.
     */
    private int readBuffer(int index,byte[] readBuffer,int timeout){
        int ret = 0;
        try {
            ret = transportDevice.read(index,readBuffer,readBuffer.length,timeout);
        }
        catch (BiometricTransportException e){
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * The do-while(false) runs exactly once; each failure returns false and the caller maps it to
     * -20012. The timeout argument bounds only the reading loop.
     */
    private boolean controlDevice_serial(int index, IDCardReaderSendData idCardReaderSendData,IDCardReaderRetData idCardReaderRetData, int timeout) {
        int length = idCardReaderSendData.getPacketLen();
        byte[] inbuf = new byte[length];
        byte[] outbuf = new byte[4096];
        do {
            if (!idCardReaderSendData.packet(inbuf)) {
                return false;
            }
            // The port is drained before the write so that leftover bytes cannot start the reply
            // buffer.
            resetPort(index);
            // The write uses a fixed 500 ms timeout, whatever timeout was passed.
            if(!sendBuffer(index, inbuf,500))
            {
                return false;
            }
            long tickStart = System.currentTimeMillis();
            // Until the length is known, 11 bytes is the target. Example: chunks of 8 and then 10
            // bytes give 18, which is over 11, so preGetDataLen is asked; if it returns 30,
            // reading goes on until 30 bytes are in. A reply of exactly 11 bytes meets the target
            // without any length lookup.
            int totalsize = 11;//最小长度
            int readSize = 0;
            int realLen = 0;
            int size;
            while (true) {
                // Elapsed time is checked only between polls, and each poll can block for 200 ms,
                // so the loop can run past the timeout by up to one poll.
                if (System.currentTimeMillis() - tickStart < timeout) {
                    byte[] tempBuffer = new byte[4096];
                    size = readBuffer(index,tempBuffer,200);
                    if (size > 0) {
                        // A chunk that would not fit in the remaining part of the 4096-byte buffer
                        // fails the exchange instead of overrunning it.
                        if (size > outbuf.length - readSize) {
                            return false;
                        }
                        System.arraycopy(tempBuffer, 0, outbuf, readSize, size);
                        readSize += size;
                    }
                    // The comparison is strict, so the length is read from the header only once
                    // more than 11 bytes have arrived. If preGetDataLen returns 0 or less, the
                    // target drops to that value and the loop ends at once.
                    if(realLen==0&&readSize>totalsize) {
                        realLen = idCardReaderRetData.preGetDataLen(outbuf);
                        totalsize = realLen;
                    }
                    if (readSize >= totalsize) {
                        break;
                    }
                } else {
                    break;
                }
            }
            // Leaving the loop on timeout leaves readSize below the target, so a partial reply is
            // never unpacked.
            if(readSize>=totalsize && idCardReaderRetData.unPacket(outbuf)){
                return true;
            }
            return false;
        } while (false);
    }
    /**
     * Success is status word 0x90. Any other value is thrown as a reset failure with code -21000
     * minus the status; for example, a status read as 0x41 (65) gives -21065. That exception, like
     * one from controlDevice, is caught below, logged and rethrown as a reset failure carrying its
     * internal code.
     */
    @Override
    public boolean reset(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
                idCardReaderSendData.setCmd((byte) 0x10);
                idCardReaderSendData.setPara((byte) 0xFF);
                controlDevice(index,idCardReaderSendData,idCardReaderRetData,2000);
                if(idCardReaderRetData.getSw3() == (byte) 0x90)
                {
                    return true;
                }
                else {
                    throw IDCardReaderException.resetIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiReset " + index + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.resetIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }
    /**
     * Same exchange and error mapping as reset: success only on status 0x90, otherwise -21000
     * minus the status, rethrown as a get-status failure.
     */
    @Override
    public boolean getStatus(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
                idCardReaderSendData.setCmd((byte) 0x11);
                idCardReaderSendData.setPara((byte) 0xFF);
                controlDevice(index,idCardReaderSendData,idCardReaderRetData,2000);
                if(idCardReaderRetData.getSw3() == (byte) 0x90)
                {
                    return true;
                }
                else {
                    throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiStatus " + index + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.getstatusIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }
    /**
     * On status 0x90 builds the id as text from the reply data; other statuses and exchange
     * failures become get-status failures as in getStatus.
     */
    @Override
    public String getSAMID(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
                idCardReaderSendData.setCmd((byte) 0x12);
                idCardReaderSendData.setPara((byte) 0xFF);
                controlDevice(index,idCardReaderSendData,idCardReaderRetData,2000);
                if(idCardReaderRetData.getSw3() == (byte) 0x90)
                {
                    // The reply data must hold at least 16 bytes, since indexes 0 to 15 are read
                    // below; a shorter reply throws ArrayIndexOutOfBoundsException.
                    int length = idCardReaderRetData.getDataLen();
                    byte bufSamid[] =  new byte[length];
                    idCardReaderRetData.getData(bufSamid);
                    Formatter fmt = new Formatter();
                    // Little-endian 32-bit fields of the SAM id
                    int date = (bufSamid[4]&0xFF);
                    date += (bufSamid[5]<<8&0xFF00);
                    date += (bufSamid[6]<<16)&0x00FF0000;
                    date += (bufSamid[7]<<24)&0xFF000000;

                    int unknow1 = (bufSamid[8]&0xFF);
                    unknow1 += (bufSamid[9]<<8&0xFF00);
                    unknow1 += (bufSamid[10]<<16)&0x00FF0000;
                    unknow1 += (bufSamid[11]<<24)&0xFF000000;

                    int unknow2 = (bufSamid[12]&0xFF);
                    unknow2 += (bufSamid[13]<<8&0xFF00);
                    unknow2 += (bufSamid[14]<<16)&0x00FF0000;
                    unknow2 += (bufSamid[15]<<24)&0xFF000000;
                    // Bytes 0 to 3 are printed in the order 1, 0, 3, 2 as signed decimal bytes, so
                    // 0xFF prints as -1. They are followed by the three ints, with a literal 000
                    // between the first int and the second; an int with its top bit set prints as
                    // a negative number.
                    fmt.format("%d%d%d%d%d000%d%d",bufSamid[1],bufSamid[0],bufSamid[3],bufSamid[2],date,unknow1,unknow2);
                    return fmt.toString();
                }
                else {
                    throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSAMID " + index + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.getstatusIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * Unlike the other commands, success here is status 0x9F; 0x90 or any other value becomes a
     * find-card failure with code -21000 minus the status.
     */
    @Override
    public boolean findCard(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
                idCardReaderSendData
                        .setCmd((byte) 0x20);
                idCardReaderSendData.setPara((byte) 0x01);
                controlDevice(index,idCardReaderSendData,idCardReaderRetData,2000);
                if(idCardReaderRetData.getSw3() == (byte) 0x9F)
                {
                    return true;
                }
                else {
                    throw IDCardReaderException.findCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiFind " + index + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.findCardIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }
    /**
     * Success is status 0x90; other statuses become select-card failures with -21000 minus the
     * status.
     */
    @Override
    public boolean selectCard(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
                idCardReaderSendData
                        .setCmd((byte) 0x20);
                idCardReaderSendData.setPara((byte) 0x02);
                controlDevice(index,idCardReaderSendData,idCardReaderRetData,2000);
                if(idCardReaderRetData.getSw3() == (byte) 0x90)
                {
                    return true;
                }
                else {
                    throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect " + index + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.selectCardIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }
    /**
     * Fills the caller's idCardInfo rather than a new object: action 0 sends parameter 0x01 and
     * decodes with unPacket, action 1 sends 0x10 and decodes with unPacketExt.
     */
    @Override
    public boolean readCard(int index,int action, IDCardInfo idCardInfo) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
                idCardReaderSendData
                        .setCmd((byte) 0x30);
                if(action==0){
                    idCardReaderSendData.setPara((byte) 0x01);
                }else if(action==1){
                    idCardReaderSendData.setPara((byte) 0x10);
                }else{
                    // Any other action fails with -20011 before anything is sent; the catch below
                    // rethrows it as a read-card failure.
                    throw IDCardReaderException.readCardIDCardDeviceFailed(-20011);
                }
                controlDevice(index,idCardReaderSendData,idCardReaderRetData,2000);
                if(idCardReaderRetData.getSw3() == (byte) 0x90)
                {
                    int length = idCardReaderRetData.getDataLen();
                    byte buf[] = new byte[length];
                    idCardReaderRetData.getData(buf);
                    if(action==0){
                        idCardInfo.unPacket(buf ,length);
                    }else if(action==1){
                        idCardInfo.unPacketExt(buf,length);
                    }
                    return true;
                }
                else{
                    throw IDCardReaderException.readCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect " + index + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.readCardIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * Returns 1 when the data is decoded as IDCardInfo, 2 when it is decoded as IDPRPCardInfo, and
     * 0 when CheckType or CheckTypeEx reports neither. The decoded object is left in the matching
     * field for the getLast accessors. Action values and error codes are handled as in readCard.
     */
    public int readCardEx(int index,int action) throws IDCardReaderException {
        synchronized (deviceLock) {
            // Clearing both fields first means a failed or unrecognized read never leaves an
            // earlier card visible.
            mIDCardInfo = null;
            mPRPIDCardInfo = null;
            try {
                int ret = 0;
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();
                idCardReaderSendData
                        .setCmd((byte) 0x30);
                if(action==0){
                    idCardReaderSendData.setPara((byte) 0x01);
                }else if(action==1){
                    idCardReaderSendData.setPara((byte) 0x10);
                }else{
                    throw IDCardReaderException.readCardIDCardDeviceFailed(-20011);
                }
                controlDevice(index,idCardReaderSendData,idCardReaderRetData,2000);
                if(idCardReaderRetData.getSw3() == (byte) 0x90)
                {
                    int length = idCardReaderRetData.getDataLen();
                    byte buf[] = new byte[length];
                    idCardReaderRetData.getData(buf);
                    int licType = 0;
                    if(action==0){
                        // The type check and the decoder must match the action, so basic data goes
                        // through CheckType and unPacket and extended data through CheckTypeEx and
                        // unPacketExt.
                        licType = IDPRPCardInfo.CheckType(buf ,length);
                        if(licType==2){
                            mPRPIDCardInfo =  new IDPRPCardInfo();
                            mPRPIDCardInfo.unPacket(buf,length);
                            ret = 2;
                        }
                        else if(licType==1){
                            mIDCardInfo = new IDCardInfo();
                            mIDCardInfo.unPacket(buf,length);
                            ret = 1;
                        }else{
                            ret =0;
                        }
                    }else if(action==1){
                        licType = IDPRPCardInfo.CheckTypeEx(buf,length);
                        if(licType==2) {
                            mPRPIDCardInfo = new IDPRPCardInfo();
                            mPRPIDCardInfo.unPacketExt(buf,length);
                            ret = 2;
                        }
                        else if(licType==1) {
                            mIDCardInfo = new IDCardInfo();
                            mIDCardInfo.unPacketExt(buf, length);
                            ret = 1;
                        }else {
                            ret=0;
                        }
                    }
                    return ret;
                }
                else{
                    throw IDCardReaderException.readCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect " + index + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.readCardIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }


    /**
     * Takes deviceLock so the transport is not destroyed while a command is in the middle of an
     * exchange.
     */
    @Override
    public void destroy() {
        synchronized (deviceLock) {
            transportDevice.destroy();
        }
    }

    public String version() {
        return version;
    }

}
