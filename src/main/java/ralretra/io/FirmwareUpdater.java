/*
 * Drives a serial-port bootloader protocol that erases and reprograms a module's flash memory,
 * reporting status and progress through a listener. uploadToModule opens the module port once and
 * sends the website image in 256-byte blocks. It then sends the program image in blocks of 32-bit
 * words, and that step ends by rebooting the module with bootloader and application commands.
 * updateSystemFirmware and burnHex each start the bootloader, reopen the port, erase flash and
 * stream an image in blocks of at most eleven words through sendProgramCmd, which waits for a
 * one-byte 0xFF acknowledgement. Progress follows a PROGRESS_NEW, PROGRESS_UPDATE, then
 * PROGRESS_END or PROGRESS_CANCEL sequence, and serial-port failures are rethrown as
 * FirmwareProgramException.
 */
package ralretra.io;

import ralretra.DSLog;
import ralretra.exception.FirmwareProgramException;
import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.io.IOMessageTypes.IOMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Port handling goes through checkPortExists, openPort and closePort, and each command begins with
 * the bytes returned by dsCmd. Where a command is built in a fixed array, its arguments are
 * written from offset 14, so the dsCmd prefix has to fit in 14 bytes.
 */
public class FirmwareUpdater extends ModuleSerialPort 
{
    /**
     * Number of image bytes that burnHex streams to flash: 0x080000 is 524288, so the array passed
     * to burnHex must be at least this long.
     */
    private final int           BUFSIZE = 0x080000;

    /**
     * Hands the notification listener to the base class; the status and progress calls below use
     * the inherited listener field.
     */
    public FirmwareUpdater(IONotificationListener e)
    {
        super(e);
    }
    
    
    /**
     * Upload firmware application and website to the module
     *
     * @param web               Array of bytes representing website to be uploaded
     * @param web_size          Size of data held in web array
     * @param prog              Array of bytes representing program image to be uploaded
     * @param progsize          Size of data held in prog array
     */
    public void uploadToModule(byte[] web, int web_size, byte[] prog, int progsize) throws FirmwareProgramException
    {
        // Stays null until openPort returns, so the catch blocks below may pass null to closePort
        // if opening the port itself fails.
        SerialPort              s_port = null;

        try {
            // Checked before opening so that a missing port reaches the caller as a
            // FirmwareProgramException, with the underlying message stored in program_error.
            checkPortExists();
        }
        catch(SerialPortDoesNotExistException ex) {
            FirmwareProgramException exc = new FirmwareProgramException("Serial port does not exist.");
            exc.setProgram_error(ex.getMessage());
            throw exc;                        
        }
        
        try
        {
            // Both uploads share this one port. On success it is closed inside uploadByteCodes
            // during the reboot, not in this method.
            s_port = openPort(Module.getPort());

            uploadWebpage(web_size, web, s_port);
            
            // Runs whenever uploadWebpage returns normally, which includes the case where the
            // module rejected a web block, because that path reports an error and returns instead
            // of throwing.
            uploadByteCodes(progsize, prog, s_port);
        }
        catch(SerialPortException ex)
        {
            // Serial errors from opening the port or from the reboot inside uploadByteCodes arrive
            // here; the port is released before the wrapped exception is thrown.
            closePort(s_port);
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Error erasing - serial port unavailable");
            throw fex;
        }
        catch (FirmwareProgramException ex)
        {
            // Each upload stage has already sent its own cancel status; this handler only closes
            // the port and passes the exception on.
            closePort(s_port);
            throw ex;
        }
    }

    /**
     * Upload website
     */
    private void uploadWebpage(int size, byte[] web, SerialPort s_port) throws FirmwareProgramException
    {
        // Start offset of the next 256-byte web block; the six part sends move it forward.
        int                 addr = 0;

        listener.ioStatusUpdate("Erasing old Website", IOMessage.INFO, null);
        try
        {
            s_port.writeBytes(dsCmd(CMD.WEB_ERASE.value()));
            // The erase reply is read only to wait up to 10 s for the erase to finish; its value
            // is not checked.
            s_port.readBytes(1, 10000);
        }
        catch(SerialPortException | SerialPortTimeoutException ex)
        {
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Error erasing - serial port unavailable");
            throw fex;
        }

        listener.ioStatusUpdate("Uploading new Website", IOMessage.INFO, null);

        // MAX sets the progress range to the web image size; the same map goes back with
        // PROGRESS_CANCEL on failure.
        HashMap<String, Long> dict = new HashMap<>();
        dict.put("MAX", (long)size);
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, dict);
        
        // Send web page in 256 byte blocks, each loaded in six parts
        while(addr < size)
        {
            // Keeps the block start for the program command, because addr has moved 256 bytes past
            // it by the time that command is built.
            int idx = addr;
        
            try
            {
                // Parts of 43, 43, 43, 43, 43 and 41 bytes add up to 256, so each pass loads
                // exactly one block. Example: size 300 takes two passes that read offsets 0 to
                // 511, so web must hold the size rounded up to a multiple of 256.
                sendPartWebBlock(addr, 43, web, s_port);
                addr += 43;
                sendPartWebBlock(addr, 43, web, s_port);
                addr += 43;
                sendPartWebBlock(addr, 43, web, s_port);
                addr += 43;
                sendPartWebBlock(addr, 43, web, s_port);
                addr += 43;
                sendPartWebBlock(addr, 43, web, s_port);
                addr += 43;
                sendPartWebBlock(addr, 41, web, s_port);
                addr += 41;
            }
            catch (FirmwareProgramException ex)
            {
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                throw ex;
            }
                    
            // program the loaded block into flash
            try
            {
                // Program-block command: the prefix, then the block start as a 24-bit big-endian
                // address in bytes 14 to 16. For example, idx 0x000100 is sent as 00 01 00.
                byte[] block = new byte[17];

                System.arraycopy(dsCmd(CMD.WEB_PROG_BLOCK.value()),0, block, 0, dsCmd(CMD.WEB_PROG_BLOCK.value()).length);
                block[14] = (byte)((idx >> 16) & 255);
                block[15] = (byte)((idx >> 8) & 255);
                block[16] = (byte)(idx & 255);

                s_port.writeBytes(block);
                
                byte[] data = s_port.readBytes(1, 10000);
                // A zero reply means the module failed to program the block. The method then
                // cancels progress, reports the address and returns without throwing.
                if(data[0] == 0)
                {
                    listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                    listener.ioStatusUpdate(String.format("Failed at 0x%06X",idx), IOMessage.ERROR, null);
                    return;
                }
            }
            catch(SerialPortException | SerialPortTimeoutException ex)
            {
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
                fex.setProgram_error("Error uploading -- " + ex.getMessage());
                throw fex;
            }
        }
        // Sent only after every block has been acknowledged with a nonzero byte.
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);
    }

    /**
     * Sends part of a web page block to the module
     */
    private void sendPartWebBlock(int addr, int size, byte[] web, SerialPort s_port) throws FirmwareProgramException 
    {
        try
        {
            // Sixteen header bytes (the command prefix, then offset and length at 14 and 15)
            // followed by size data bytes.
            byte block[] = new byte[16+size];

            System.arraycopy(dsCmd(CMD.WEB_LOAD_BLOCK.value()),0, block, 0, dsCmd(CMD.WEB_LOAD_BLOCK.value()).length);
            // Only the low byte of the offset is sent. Because each block starts on a multiple of
            // 256, the six parts carry offsets 0, 43, 86, 129, 172 and 215 within the block.
            block[14] = (byte)(addr & 255);
            block[15] = (byte)(size & 255);

            for (int index = 0; index < size; index++)
            {
                // addr advances as bytes are copied, so the progress value reported below is the
                // end offset of this part.
                block[index + 16] = web[addr++];
            }

            // send data to module
            s_port.writeBytes(block);
            // update progress bar
            HashMap<String, Long> p = new HashMap<>();
            p.put("PROG", (long)addr);
            listener.ioStatusUpdate(null, IOMessage.PROGRESS_UPDATE, p);
            // get data from module

            s_port.readBytes(1, 10000);
        }
        catch (SerialPortException | SerialPortTimeoutException ex)
        {
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Error uploading web page - serial port unavailable");
            throw fex;
        }
    }

    /**
     * Erases the program area and streams pCode as little-endian 32-bit words, skipping words that
     * are all 0xFF, then reboots the module and closes the port. cnt is a byte count, and the loop
     * reads four bytes per step, so pCode must hold cnt rounded up to a multiple of four.
     */
    private void uploadByteCodes(int cnt, byte[] pCode, SerialPort s_port) throws FirmwareProgramException
    {
        int                 idx = 0;
        long                addr = 0;

        listener.ioStatusUpdate("Erasing old program", IOMessage.INFO, null);
        
        try
        {
            s_port.writeBytes(dsCmd(CMD.DSCRIPT_ERASE.value()));
            s_port.readBytes(1, 10000);
        }
        catch(SerialPortException | SerialPortTimeoutException ex)
        {
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Error erasing program - serial port unavailable");
            throw fex;
        }

        listener.ioStatusUpdate("Uploading new program", IOMessage.INFO, null);
        
        HashMap<String, Long> dict = new HashMap<>();
        dict.put("MAX", (long) cnt);
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, dict);
        
        // Block layout: element 0 counts the words held, elements 1 to 4 hold the big-endian start
        // address, and each word adds four bytes. With at most 11 words, a block is at most 49
        // bytes, and the count byte is sent along with it.
        List<Byte> block = new ArrayList<>();
        block.add((byte) 0);

        while(idx < cnt)
        {
            // A count of 0 starts a new block: any address left by a skipped word is dropped and
            // the address of the current word is written. For example, idx 0 gives 0 - 0x62F90000
            // as unsigned 32 bits, which is 0x9D070000, and idx 0x100 gives 0x9D070100.
            if(block.get(0) == 0)
            {
                block.clear();
                block.add((byte) 0);

                // create buffer to send to module
                addr = Integer.toUnsignedLong(idx - 0x62F90000);
                block.add((byte) (addr >> 24));
                block.add((byte) (addr >> 16));
                block.add((byte) (addr >> 8));
                block.add((byte) addr);
            }

            // combine bytes into int
            int data = pCode[idx + 3] & 0xFF;
            data <<= 8;
            data |= pCode[idx + 2] & 0xFF;
            data <<= 8;
            data |= pCode[idx + 1] & 0xFF;
            data <<= 8;
            data |= pCode[idx + 0] & 0xFF;
            idx += 4;

            // A word of all 0xFF bytes (value -1) is never sent. Words gathered so far are
            // flushed, so the next word that is written opens a block with its own address, and
            // each block holds contiguous words.
            if(data == -1)
            {
                if(block.get(0) > 0)
                {
                    // send command to program flash
                    try
                    {
                            sendProgramCmd(addr, ArrayUtils.toPrimitive(block.toArray(new Byte[0])), s_port, CMD.PROGRAM_WORD.value(), idx);
                    }
                    catch (FirmwareProgramException ex) 
                    {
                        closePort(s_port);
                        Logger.getLogger(FirmwareUpdater.class.getName()).log(Level.SEVERE, null, ex);
                        listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                        throw ex;
                    }
                    block.clear();
                    block.add((byte) 0);
                }
            }
            else
            {
                // byte swap data
                block.add((byte) (data >> 24));
                block.add((byte) (data >> 16));
                block.add((byte) (data >> 8));
                block.add((byte) data);
                block.set(0, (byte) (block.get(0) + 1));
                // Eleven words fill a block; it is sent and reset, so the next word starts a block
                // with a fresh address.
                if(block.get(0) == 11)
                {
                    // send command to program flash
                    try
                    {
                        sendProgramCmd(addr, ArrayUtils.toPrimitive(block.toArray(new Byte[0])), s_port, CMD.PROGRAM_WORD.value(), idx);
                    }
                    catch (FirmwareProgramException ex)
                    {
                        closePort(s_port);
                        Logger.getLogger(FirmwareUpdater.class.getName()).log(Level.SEVERE, null, ex);
                        listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                        throw ex;
                    }
                    block.clear();
                    block.add((byte) 0);
                }
            }
        }
        // Flushes a partial block left at the end of the image; addr still holds that block's
        // start address.
        if(block.get(0) > 0)
        {
            try
            {
                sendProgramCmd(addr, ArrayUtils.toPrimitive(block.toArray(new Byte[0])), s_port, CMD.PROGRAM_WORD.value(), idx);
            }
            catch (FirmwareProgramException ex)
            {
                closePort(s_port);
                Logger.getLogger(FirmwareUpdater.class.getName()).log(Level.SEVERE, null, ex);
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                throw ex;
            }
        }
        
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);
        listener.ioStatusUpdate("Rebooting Module", IOMessage.INFO, null);
        
        try
        {
            // Sends the bootloader command and closes the port, then checks for the port again,
            // reopens it, sends the application command and closes it. On success the port opened
            // by uploadToModule ends up closed here.
            s_port.writeBytes(dsCmd(CMD.RUN_BOOTLOADER.value()));
            closePort(s_port);
            try {
                checkPortExists();
            }
            catch(SerialPortDoesNotExistException ex) {
                FirmwareProgramException exc = new FirmwareProgramException("Serial port does not exist.");
                exc.setProgram_error(ex.getMessage());
                throw exc;                        
            }

            s_port = openPort(Module.getPort());
            s_port.writeBytes(dsCmd(CMD.RUN_APPLICATION.value()));
            closePort(s_port);
        }
        catch (SerialPortException ex)
        {
            // The port is closed before the wrapped error is thrown; if openPort itself failed,
            // s_port still refers to the port that was already closed.
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Error rebooting module - Serial port unavailable");
            closePort(s_port);
            throw fex;
        }
        
        listener.ioStatusUpdate("Done!", IOMessage.DONE, null);
    }

    /**
     * Sends command to program flash memory
     */
    private void sendProgramCmd(long addr, byte []block, SerialPort s_port, int command, int idx) throws FirmwareProgramException
    {
        // The frame is the command prefix followed by the whole block, count byte included.
        byte[] cmd = dsCmd(command);
        byte[] tot = new byte[cmd.length + block.length];
        
        System.arraycopy(cmd, 0, tot, 0, cmd.length);
        System.arraycopy(block, 0, tot, cmd.length, block.length);
        
        try
        {
            s_port.writeBytes(tot);

            // Update progress bar
            HashMap<String, Long> p = new HashMap<>();
            // Progress uses idx, the image offset just past the last word in the block, not the
            // flash address.
            p.put("PROG", (long) idx);
            listener.ioStatusUpdate(null, IOMessage.PROGRESS_UPDATE, p);
            
            byte[] data = s_port.readBytes(1, 10000);
            // Success is a single 0xFF reply, which is -1 as a signed Java byte; any other value
            // fails the write at addr.
            if (data[0] != -1)
            {
                FirmwareProgramException ex = new FirmwareProgramException();
                ex.setProgram_error(String.format("Flash Program failed at address 0x%02X", addr));
                throw ex;
            }
        }
        catch(SerialPortException | SerialPortTimeoutException ex)
        {
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error(String.format("Serial port unavailable during program command. Flash Program failed at address 0x%02X", addr));
            throw fex;
        }
    }

    /**
     * Uploads system firmware to the Module
     */
    public void updateSystemFirmware(byte[] progbytes) throws FirmwareProgramException
    {
        // Image layout read here: bytes 4 to 11 are copied into the erase command, bytes 8 to 11
        // give the payload length big-endian, and the payload starts at byte 12.
        listener.ioStatusUpdate("Updating system firmware.", IOMessage.INFO, null);

        int idx = 0;
        long addr = 0;

        listener.ioStatusUpdate("Erasing Flash", IOMessage.INFO, null);
        SerialPort s_port = null;
        try {
            checkPortExists();
        }
        catch(SerialPortDoesNotExistException ex) {
            FirmwareProgramException exc = new FirmwareProgramException("Serial port does not exist.");
            exc.setProgram_error(ex.getMessage());
            throw exc;                        
        }
        
        try {
            s_port = openPort(Module.getPort());
            // Switches the module into its bootloader; the port is closed and then reopened before
            // the erase.
            s_port.writeBytes(dsCmd(CMD.RUN_BOOTLOADER.value()));
        }
        catch (SerialPortException ex){
            closePort(s_port);
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Failed to run bootloader - Serial port unavailable");
            throw fex;
        }
        closePort(s_port);

        // setup erase command
        byte[] cmd = new byte[22];
        System.arraycopy(dsCmd(CMD.FLASH_ERASE.value()), 0, cmd, 0, dsCmd(CMD.FLASH_ERASE.value()).length);
        cmd[14] = (byte) (progbytes[4] & 0xFF);
        cmd[15] = (byte) (progbytes[5] & 0xFF);
        cmd[16] = (byte) (progbytes[6] & 0xFF);
        cmd[17] = (byte) (progbytes[7] & 0xFF);
        cmd[18] = (byte) (progbytes[8] & 0xFF);
        cmd[19] = (byte) (progbytes[9] & 0xFF);
        cmd[20] = (byte) (progbytes[10] & 0xFF);
        cmd[21] = (byte) (progbytes[11] & 0xFF);
        // Payload length from header bytes 8 to 11; for example, 00 01 00 00 gives 65536. It
        // bounds the loop and sets the progress range.
        long size = progbytes[8] & 0xFF;
        size <<= 8;
        size |= progbytes[9] & 0xFF;
        size <<= 8;
        size |= progbytes[10] & 0xFF;
        size <<= 8;
        size |= progbytes[11] & 0xFF;

        try {
            checkPortExists();
        }
        catch(SerialPortDoesNotExistException ex) {
            FirmwareProgramException exc = new FirmwareProgramException("Serial port does not exist.");
            exc.setProgram_error(ex.getMessage());
            throw exc;                        
        }
        
        try
        {
            // This port stays open for the whole programming loop and for the final application
            // command.
            s_port = openPort(Module.getPort());
            s_port.writeBytes(cmd);
            // Waits up to 10 s for the erase to finish; the reply value is not checked.
            s_port.readBytes(1, 10000);
        }
        catch (SerialPortException ex)
        {
            closePort(s_port);
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Failed to erase flash - Serial port unavailable");
            throw fex;
        }
        catch (SerialPortTimeoutException ex)
        {
            closePort(s_port);
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Failed to erase flash - Serial port timeout");
            throw fex;
        }
        
        listener.ioStatusUpdate("Programming Flash", IOMessage.INFO, null);

        List<Byte> block = new ArrayList<>();
        block.add((byte) 0);

        HashMap<String, Long> dict = new HashMap<>();
        dict.put("MAX", size);
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, dict);

        while(idx < size)
        {
            // A block's address is that of its first word: idx - 0x62FF7000 as unsigned 32 bits,
            // so idx 0 gives 0x9D009000. No clear() is needed here, because a block is reset only
            // after it has been sent.
            if(block.get(0) == 0)
            {
                // create buffer to send to module
                addr = Integer.toUnsignedLong((idx - 0x62FF7000));
                block.add((byte) ((addr >> 24)&0xFF));
                block.add((byte) ((addr >> 16)&0xFF));
                block.add((byte) ((addr >> 8)&0xFF));
                block.add((byte) (addr&0xFF));
            }

            // add data to block
            block.add((byte) (progbytes[12 + idx++] & 0xFF));
            block.add((byte) (progbytes[12 + idx++] & 0xFF));
            block.add((byte) (progbytes[12 + idx++] & 0xFF));
            block.add((byte) (progbytes[12 + idx++] & 0xFF));
            
            block.set(0, (byte) (block.get(0) + 1));
            // Eleven words fill a block, which is then sent and reset.
            if(block.get(0) == 11)
            {
                // send command to program flash
                try
                {
                    sendProgramCmd(addr, ArrayUtils.toPrimitive(block.toArray(new Byte[0])), s_port, CMD.PROGRAM_ENCRYPTED_WORD.value(), idx);
                }
                catch (FirmwareProgramException ex)
                {
                    closePort(s_port);
                    listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                    Logger.getLogger(FirmwareUpdater.class.getName()).log(Level.SEVERE, null, ex);
                    // This full-block failure is also written to DSLog, along with the usual
                    // cancel and log entry.
                    DSLog.logError(ex.getMessage());
                    throw ex;
                }
                block.clear();
                block.add((byte) 0);
            }
        }
        // Flushes the last partial block, using the address of its first word.
        if(block.get(0) > 0)
        {
            try
            {
                sendProgramCmd(addr, ArrayUtils.toPrimitive(block.toArray(new Byte[0])), s_port, CMD.PROGRAM_ENCRYPTED_WORD.value(), idx);
            }
            catch (FirmwareProgramException ex)
            {
                closePort(s_port);
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                Logger.getLogger(FirmwareUpdater.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
            block.clear();
            block.add((byte) 0);
        }

        listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);
        listener.ioStatusUpdate("Done!", IOMessage.DONE, null);

        listener.ioStatusUpdate("Rebooting Module", IOMessage.INFO, null);
        
        try
        {
            // A failure to send the application command is only logged; the method still closes
            // the port and checks that it exists.
            s_port.writeBytes(dsCmd(CMD.RUN_APPLICATION.value()));
        }
        catch (SerialPortException ex)
        {
            Logger.getLogger(FirmwareUpdater.class.getName()).log(Level.SEVERE, null, ex);
            closePort(s_port);
        }
        
        closePort(s_port);
        // Checked after the port is closed, so a missing port at this point raises
        // FirmwareProgramException even though programming has finished.
        try {
            checkPortExists();
        }
        catch(SerialPortDoesNotExistException ex) {
            FirmwareProgramException exc = new FirmwareProgramException("Serial port does not exist.");
            exc.setProgram_error(ex.getMessage());
            throw exc;                        
        }                
    }

    
    /**
     * Upload complete programming and data image 
     */
    public void burnHex(byte[] progbytes) throws FirmwareProgramException
    {
        // Flashes a raw image of BUFSIZE bytes starting at offset 0 with no header. Words are
        // packed, byte-swapped and 0xFF-skipped as in uploadByteCodes, but addresses use the same
        // base as updateSystemFirmware.
        listener.ioStatusUpdate("Updating system firmware.", IOMessage.INFO, null);

        int idx = 0;
        long addr = 0;

        listener.ioStatusUpdate("Running Bootloader", IOMessage.INFO, null);
        SerialPort s_port = null;

        try {
            checkPortExists();
        }
        catch(SerialPortDoesNotExistException ex) {
            FirmwareProgramException exc = new FirmwareProgramException("Serial port does not exist.");
            exc.setProgram_error(ex.getMessage());
            throw exc;                        
        }
        
        try
        {
            s_port = openPort(Module.getPort());
            // Starts the bootloader and closes the port; it is checked again and reopened for the
            // erase.
            s_port.writeBytes(dsCmd(CMD.RUN_BOOTLOADER.value()));
            closePort(s_port);
        }
        catch (SerialPortException ex)
        {
            closePort(s_port);
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Failed to run bootloader - Serial port unavailable");
            throw fex;
        }
        
        try {
            checkPortExists();
        }
        catch(SerialPortDoesNotExistException ex) {
            FirmwareProgramException exc = new FirmwareProgramException("Serial port does not exist.");
            exc.setProgram_error(ex.getMessage());
            throw exc;                        
        }

        listener.ioStatusUpdate("Erasing Flash", IOMessage.INFO, null);
        try
        {
            s_port = openPort(Module.getPort());
            // A plain erase command with no range arguments, unlike the header-driven erase in
            // updateSystemFirmware.
            s_port.writeBytes(dsCmd(CMD.FLASH_ERASE.value()));
            s_port.readBytes(1, 10000);
        }
        catch (SerialPortException ex)
        {
            closePort(s_port);
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Failed to erase firmware - Serial port unavailable");
            throw fex;
        }
        catch (SerialPortTimeoutException ex)
        {
            closePort(s_port);
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Failed to erase firmware - Serial port time out");
            throw fex;
        }
        
        listener.ioStatusUpdate("Programming Flash", IOMessage.INFO, null);

        List<Byte> block = new ArrayList<>();
        block.add((byte) 0);

        HashMap<String, Long> dict = new HashMap<>();
        // The progress range is the fixed image size, whatever the length of progbytes.
        dict.put("MAX", (long) BUFSIZE);
        listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, dict);

        while(idx < BUFSIZE)
        {
            if(block.get(0) == 0)
            {
                block.clear();
                block.add((byte) 0);

                // create buffer to send to module
                addr = Integer.toUnsignedLong(idx - 0x62FF7000);
                block.add((byte) ((addr >> 24)&0xFF));
                block.add((byte) ((addr >> 16)&0xFF));
                block.add((byte) ((addr >> 8)&0xFF));
                block.add((byte) (addr&0xFF));
            }

            // combine bytes into int
            int data = progbytes[idx + 3] & 0xFF;
            data <<= 8;
            data |= progbytes[idx + 2] & 0xFF;
            data <<= 8;
            data |= progbytes[idx + 1] & 0xFF;
            data <<= 8;
            data |= progbytes[idx + 0] & 0xFF;
            idx += 4;

            // Erased words are skipped, and a pending block is flushed so its words stay
            // contiguous.
            if(data == -1)
            {
                if(block.get(0) > 0)
                {
                    // send command to program flash
                    try
                    {
                        sendProgramCmd(addr, ArrayUtils.toPrimitive(block.toArray(new Byte[0])), s_port, CMD.PROGRAM_WORD.value(), idx);
                    }
                    catch (FirmwareProgramException ex)
                    {
                        closePort(s_port);
                        listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                        Logger.getLogger(FirmwareUpdater.class.getName()).log(Level.SEVERE, null, ex);
                        throw ex;
                    }
                    block.clear();
                    block.add((byte) 0);
                }
            }
            else
            {
                // Sent most significant byte first, the reverse of the little-endian order in the
                // image.
                block.add((byte) (data >> 24));
                block.add((byte) (data >> 16));
                block.add((byte) (data >> 8));
                block.add((byte) (data & 0xFF));
                
                block.set(0, (byte) (block.get(0) + 1));
                if(block.get(0) == 11)
                {
                    // send command to program flash
                    try
                    {
                        sendProgramCmd(addr, ArrayUtils.toPrimitive(block.toArray(new Byte[0])), s_port, CMD.PROGRAM_WORD.value(), idx);
                    }
                    catch (FirmwareProgramException ex)
                    {
                        closePort(s_port);
                        listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                        Logger.getLogger(FirmwareUpdater.class.getName()).log(Level.SEVERE, null, ex);
                        throw ex;
                    }
                    block.clear();
                    block.add((byte) 0);
                }
            }
        }
        // Sends whatever words remain after the loop reaches BUFSIZE.
        if(block.get(0) > 0)
        {
            try
            {
                sendProgramCmd(addr, ArrayUtils.toPrimitive(block.toArray(new Byte[0])), s_port, CMD.PROGRAM_WORD.value(), idx);
            }
            catch (FirmwareProgramException ex)
            {
                closePort(s_port);
                listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, dict);
                Logger.getLogger(FirmwareUpdater.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
            block.clear();
            block.add((byte) 0);
        }

        listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);

        listener.ioStatusUpdate("Firmware updated!", IOMessage.DONE, null);

        listener.ioStatusUpdate("Rebooting module", IOMessage.INFO, null);
        try {
            // The check runs while the programming port is still open; if it fails, the port is
            // closed before throwing.
            checkPortExists();
        }
        catch(SerialPortDoesNotExistException ex) {
            closePort(s_port);
            FirmwareProgramException exc = new FirmwareProgramException("Serial port does not exist.");
            exc.setProgram_error(ex.getMessage());
            throw exc;                        
        }
        
        try
        {
            // Tells the module to start its application and closes the port; a write failure is
            // rethrown after the port is closed.
            s_port.writeBytes(dsCmd(CMD.RUN_APPLICATION.value()));
            closePort(s_port);
        }
        catch (SerialPortException ex)
        {
            closePort(s_port);
            FirmwareProgramException fex = new FirmwareProgramException(ex.getMessage());
            fex.setProgram_error("Failed to reboot module.");
            throw fex;
        }
    }
}
